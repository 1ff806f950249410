/*
 * Maps each storage operation to one blocking HTTP request and returns parsed data or nothing.
 * JSON and control calls build a Restlet resource through resource() and run inside call(), which
 * turns every error into a StorageApiException prefixed with the operation name. Downloads and
 * uploads go through transfer() instead, which makes a fresh Apache HttpClient per request. copy()
 * and the upload wrapper report bytes to an optional ProgressListener that can cancel. The only
 * state is the immutable base URL and credentials, so one instance can serve many calls.
 */
package ro.privavel.digistoragefoldercopy.Koofr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Reference;
import org.restlet.resource.ResourceException;

import ro.privavel.digistoragefoldercopy.Koofr.resources.File;
import ro.privavel.digistoragefoldercopy.Koofr.resources.Mount;
import ro.privavel.digistoragefoldercopy.Koofr.resources.UserInfo;
import ro.privavel.digistoragefoldercopy.Koofr.transfer.ProgressListener;
import ro.privavel.digistoragefoldercopy.Koofr.transfer.upload.UploadData;
import ro.privavel.digistoragefoldercopy.Koofr.util.CustomClientResource;
import ro.privavel.digistoragefoldercopy.Koofr.util.Https;

/**
 * Client for the storage REST API. Every call authenticates with HTTP Basic; any failure (error
 * status, I/O error, bad JSON, canceled transfer) is thrown as StorageApiException.
 */
public class StorageApi {

    /**
     * Shared by all instances and configured once in the static block before any use; an
     * ObjectMapper can be shared between threads once configured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        // Unknown JSON fields are skipped, so a response with more properties than the resource
        // classes declare still parses instead of failing.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private final String baseUrl;
    private final String username;
    private final String password;

    /**
     * Package-private, so instances come from DefaultClientFactory, which trims the base URL and
     * checks the credentials first.
     */
    StorageApi(String baseUrl, String username, String password) {
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
    }

    public List<Mount> getMounts() throws StorageApiException {
        return call("getMounts", () -> mapper.readValue(
                resource("/v1/spaces").get().getText(), new TypeReference<List<Mount>>() {}));
    }

    public UserInfo getUserInfo() throws StorageApiException {
        return call("getUserInfo", () -> mapper.readValue(
                resource("/v1/me").get().getText(), UserInfo.class));
    }

    public InputStream getProfilePicture(String userId) throws StorageApiException {
        return call("getProfilePicture", () -> {
            // The whole avatar is buffered in memory, so the returned stream no longer depends on
            // the HTTP connection and closing it is a no-op.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(resource("/v1/people/" + segment(userId) + "/avatar").get().getStream(), bytes,
                    null);
            return new ByteArrayInputStream(bytes.toByteArray());
        });
    }

    public List<File> listFiles(String mountId, String path) throws StorageApiException {
        return call("listFiles", () -> mapper.readValue(
                resource(space(mountId, "list"), "path", path).get().getText(),
                new TypeReference<List<File>>() {}));
    }

    public void createFolder(String mountId, String parentPath, String name)
            throws StorageApiException {
        call("createFolder", () -> resource(space(mountId, "mkdir"), "path", parentPath,
                "name", name).post(null));
    }

    public void removePath(String mountId, String path) throws StorageApiException {
        call("removePath", () -> resource(space(mountId, "delete"), "path", path).post(null));
    }

    public void renamePath(String mountId, String path, String newName)
            throws StorageApiException {
        call("renamePath", () -> resource(space(mountId, "rename"), "path", path,
                "name", newName).post(null));
    }

    public void copyPath(String srcMountId, String srcPath, String dstMountId, String dstPath)
            throws StorageApiException {
        call("copyPath", () -> resource(space(srcMountId, "copy"), "path", srcPath,
                "toSpace", dstMountId, "to", dstPath).post(null));
    }

    public void movePath(String srcMountId, String srcPath, String dstMountId, String dstPath)
            throws StorageApiException {
        call("movePath", () -> resource(space(srcMountId, "move"), "path", srcPath,
                "toSpace", dstMountId, "to", dstPath).post(null));
    }

    /**
     * Saves the remote file into localFolder under its own name. A canceled or failed download
     * leaves no partial file behind.
     */
    public void filesDownload(String mountId, String remoteFilePath, String localFolder,
            final ProgressListener listener) throws StorageApiException {
        // The local name is the text after the last '/': "/docs/a.txt" gives "a.txt", and with no
        // slash lastIndexOf returns -1, so the whole path is used.
        final java.io.File target = new java.io.File(localFolder,
                remoteFilePath.substring(remoteFilePath.lastIndexOf('/') + 1));
        // Downloads use transfer() rather than resource(), so the body is streamed to disk in
        // chunks instead of read whole.
        HttpGet get = new HttpGet(reference(space(mountId, "download"), "path", remoteFilePath)
                .toString());
        try {
            transfer("filesDownload", get, entity -> {
                // The content stream is not closed here: closing would read the rest of the
                // body, while transfer() aborts the request on failure and shuts down anyway.
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(entity.getContent(), out, listener);
                }
            });
        } catch (StorageApiException e) {
            // Any failure, cancel included, arrives here after try-with-resources has closed the
            // FileOutputStream, so the partial file can be deleted; the exception is rethrown
            // unchanged.
            target.delete();
            throw e;
        }
    }

    /**
     * Uploads one multipart part into remoteFolder, reporting every write to the listener.
     */
    public void filesUpload(String mountId, String remoteFolder, UploadData data,
            final ProgressListener listener) throws StorageApiException {
        // Browser-compatible mode writes the part headers in UTF-8, so non-ASCII names survive.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null,
                Charset.forName("UTF-8"));
        entity.addPart(data.getName(), data.getBody());
        HttpPost post = new HttpPost(reference(space(mountId, "upload"), "path", remoteFolder)
                .toString());
        // The entity is wrapped so every chunk the client writes passes through the listener,
        // which counts progress and can stop the upload mid-body.
        post.setEntity(new HttpEntityWrapper(entity) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                super.writeTo(new FilterOutputStream(out) {
                    @Override
                    public void write(int b) throws IOException {
                        // Single bytes go through the array form, so they are also checked for
                        // cancel and counted.
                        write(new byte[] { (byte) b }, 0, 1);
                    }

                    // This override matters because FilterOutputStream's default array write calls
                    // write(int) per byte, which here would loop back into itself. A cancel throws
                    // IOException, which transfer() reports as "filesUpload failed: Transfer
                    // canceled".
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        if (listener != null && listener.isCanceled()) {
                            throw new IOException("Transfer canceled");
                        }
                        out.write(b, off, len);
                        if (listener != null) {
                            listener.transferred(len);
                        }
                    }
                });
            }
        });
        transfer("filesUpload", post, null);
    }

    private interface Request<T> {
        T run() throws Exception;
    }

    private interface Body {
        void read(HttpEntity entity) throws Exception;
    }

    /**
     * Percent-encodes one path segment. URLEncoder does form encoding and turns a space into '+',
     * so '+' is swapped for %20: "my files" becomes "my%20files". A literal '+' was already
     * encoded as %2B and is left alone, and '/' becomes %2F, so the value stays one segment.
     */
    private static String segment(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String space(String mountId, String action) {
        return "/v1/spaces/" + segment(mountId) + "/" + action;
    }

    /**
     * query is read as name/value pairs, so its length must be even; an odd count reads one past
     * the end and throws ArrayIndexOutOfBoundsException.
     */
    private Reference reference(String path, String... query) {
        Reference ref = new Reference(baseUrl + path);
        for (int i = 0; i < query.length; i += 2) {
            ref.addQueryParameter(query[i], query[i + 1]);
        }
        return ref;
    }

    private CustomClientResource resource(String path, String... query) {
        CustomClientResource resource = new CustomClientResource(reference(path, query));
        resource.setChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
        return resource;
    }

    private static <T> T call(String what, Request<T> request) throws StorageApiException {
        try {
            return request.run();
        } catch (ResourceException e) {
            // ResourceException carries the status Restlet saw, so the message names it. Anything
            // else, such as a Jackson parse error, keeps its own message after the operation name.
            throw new StorageApiException(what + " failed: HTTP " + e.getStatus(), e);
        } catch (Exception e) {
            throw new StorageApiException(what + " failed: " + e.getMessage(), e);
        }
    }

    private void transfer(String what, HttpRequestBase request, Body body)
            throws StorageApiException {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            // Allows 15 s to connect and 60 s of read inactivity. The socket timeout applies per
            // read, so a long transfer that keeps moving never hits it.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
            HttpConnectionParams.setSoTimeout(client.getParams(), 60000);
            // Sets zero retries, even after the request was sent, so a failed upload is never
            // resent automatically.
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            client.getConnectionManager().getSchemeRegistry()
                    .register(new Scheme("https", Https.getFactory(), 443));
            // The Basic header is set up front rather than waiting for a 401 challenge, so the
            // first request is already authenticated; user "u" with password "p" gives "Basic
            // dTpw".
            request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (username + ":" + password).getBytes(StandardCharsets.UTF_8)));
            HttpResponse response = client.execute(request);
            int code = response.getStatusLine().getStatusCode();
            // Any status outside 200–299 fails: a 404 gives "filesDownload failed: HTTP 404"
            // followed by the reason phrase, and the body is never read.
            if (code < 200 || code >= 300) {
                throw new StorageApiException(what + " failed: HTTP " + code + " "
                        + response.getStatusLine().getReasonPhrase());
            }
            if (body != null) {
                body.read(response.getEntity());
            }
        } catch (StorageApiException e) {
            // abort() drops the connection without draining the body, which matters when a failure
            // or cancel happens mid-download.
            request.abort();
            throw e;
        } catch (Exception e) {
            request.abort();
            throw new StorageApiException(what + " failed: " + e.getMessage(), e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Moves bytes from in to out in 8192-byte chunks and reports each chunk's count after writing
     * it. It closes neither stream, leaving that to the caller.
     */
    private static void copy(InputStream in, OutputStream out, ProgressListener listener)
            throws IOException, StorageApiException {
        byte[] buffer = new byte[8192];
        while (true) {
            // A cancel takes effect only between chunks: a chunk already read is written and
            // reported before the next check.
            if (listener != null && listener.isCanceled()) {
                throw new StorageApiException("Transfer canceled");
            }
            int n = in.read(buffer);
            if (n == -1) {
                return;
            }
            out.write(buffer, 0, n);
            if (listener != null) {
                listener.transferred(n);
            }
        }
    }

}
