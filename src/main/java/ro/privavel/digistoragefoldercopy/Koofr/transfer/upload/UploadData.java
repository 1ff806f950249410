/*
 * Describes a serializable upload part: a name paired with the multipart content body to send.
 */
package ro.privavel.digistoragefoldercopy.Koofr.transfer.upload;

import java.io.Serializable;

import org.apache.http.entity.mime.content.AbstractContentBody;

public interface UploadData extends Serializable {

    String getName();

    AbstractContentBody getBody();

}
