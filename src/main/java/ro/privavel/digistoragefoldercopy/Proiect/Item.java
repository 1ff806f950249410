/*
 * Immutable row model for the file list, with no setters. ListItemAdapter reads data as a byte
 * size and modified as epoch milliseconds for files. For the root directory entry it reads data as
 * used megabytes and modified as a capacity that it divides by 1024 to show gigabytes.
 */
package ro.privavel.digistoragefoldercopy.Proiect;

public class Item {
    private String name;
    private long data;
    private String type;
    private String path;
    private String parent;
    private String parentName;
    private Long modified;

    public Item(String name, long data, String type, String path, String parent, String parentName, Long modified)
    {
        this.name = name;
        this.data = data;
        this.type = type;
        this.path = path;
        this.parent = parent;
        this.parentName = parentName;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }
    public long getData() { return data; }
    public String getType() { return type; }
    public String getPath() { return path; }
    public String getParent() { return parent; }
    public String getParentName() { return parentName; }
    public Long getModified() { return modified; }

}
