/*
 * Holds one download entry: remote source path, destination folder relative to the Download
 * directory, display name, 'dir' or 'file' type, and byte length, which is 0 for folders.
 */
package ro.privavel.digistoragefoldercopy.Proiect.Download;

public class FileD {
    private String sourcePath;
    private String destinationFolder;
    private String name;
    private String type;
    private long length;

    public  FileD(String sourcePath,String destinationFolder, String name, String type, long length)
    {
        this.sourcePath = sourcePath;
        this.destinationFolder=destinationFolder;
        this.name = name;
        this.type = type;
        this.length = length;
    }
    public String getSourcePath(){
        return sourcePath;
    }
    public String getDestinationFolder(){
        return destinationFolder;
    }
    public String getName(){
        return name;
    }
    public String getType(){
        return type;
    }
    public long getLength(){
        return length;
    }

}
