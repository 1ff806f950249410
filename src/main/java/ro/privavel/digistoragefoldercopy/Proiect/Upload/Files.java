/*
 * Holds one file entry's name, type, path and length; they are set once in the constructor, and
 * nothing in the class changes them afterwards.
 */
package ro.privavel.digistoragefoldercopy.Proiect.Upload;

public class Files {
    private String name;
    private String type;
    private String path;
    private long length;

    public Files(String name, String type, String path, long length)
    {
        this.name = name;
        this.type = type;
        this.path = path;
        this.length = length;
    }
    public String getName(){
        return name;
    }
    public String getType(){
        return type;
    }
    public String getPath(){
        return path;
    }
    public long getLength(){
        return length;
    }

}
