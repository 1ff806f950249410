package ro.privavel.digistoragefoldercopy.Proiect.Download;

public class FileD {
    private String paths;
    private String pathd;
    private String name;
    private String type;
    private long length;

    public  FileD(String paths,String pathd, String name, String type, long length)
    {
        this.paths = paths;
        this.pathd=pathd;
        this.name = name;
        this.type = type;
        this.length = length;
    }
    public String getPaths(){
        return paths;
    }
    public String getPathd(){
        return pathd;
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
