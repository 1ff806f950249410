/*
 * Describes a local file for filesUpload: the part name is the path's last segment, "/a/b.txt"
 * giving "b.txt". The body is a FileBody built anew on each call from localPath.
 */
package ro.privavel.digistoragefoldercopy.Koofr.transfer.upload;

import java.io.File;

import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;

/**
 * Uploads a local file under its own name.
 */
public class FileUploadData implements UploadData {

    private static final long serialVersionUID = 1L;

    private final String localPath;

    public FileUploadData(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String getName() {
        return new File(localPath).getName();
    }

    @Override
    public AbstractContentBody getBody() {
        return new FileBody(new File(localPath));
    }

}
