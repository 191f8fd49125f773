package com.fenvolia.taskerm.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpServerRequestTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServerRequest request(String raw) {
        return new HttpServerRequest(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)), true, "127.0.0.1",
                name -> new File(folder.getRoot(), name));
    }

    @Test
    public void getAndJsonPost() {
        HttpServerRequest get = request("GET /tasks/run?name=a HTTP/1.1\r\nHost: localhost\r\nAccept:text/plain\r\n\r\n");
        assertEquals("GET", get.getMethod());
        assertEquals("/tasks/run?name=a", get.getPath());
        assertEquals("/tasks/run", get.getPathNoParameters());
        assertEquals("HTTP/1.1", get.getHttpVersion());
        assertEquals("localhost", get.getHeaders().getHeader("HOST"));
        assertEquals("text/plain", get.getHeaders().getHeader("Accept"));
        assertEquals("", get.getBody());
        assertNull(get.getFiles());

        String json = "{\"a\": \"é\"}";
        int length = json.getBytes(StandardCharsets.UTF_8).length;
        HttpServerRequest post = request("POST /api HTTP/1.1\r\ncontent-type: application/json\r\nContent-Length: " + length
                + "\r\n\r\n" + json + "TRAILING");
        assertEquals("application/json", post.getContentType());
        assertEquals(json, post.getBody());
        assertFalse(post.isMultipartFormData());
    }

    @Test
    public void missingContentLengthGivesEmptyBody() {
        HttpServerRequest post = request("POST /api HTTP/1.1\r\nContent-Type: text/plain\r\n\r\nignored");
        assertEquals(0, post.getContentLength());
        assertEquals("", post.getBody());
    }

    @Test
    public void multipartFieldsAndFile() throws Exception {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"first\"\r\n\r\none\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"second\"\r\n\r\ntwo\r\n--X\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"../dir/a.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n\r\n--Xy\r\n\u0001\r\n--XyZ--\r\n";
        HttpServerRequest post = request("POST /up HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: "
                + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body);
        assertTrue(post.isMultipartFormData());
        assertEquals("one", ((TextContent) post.getMultipartFormData().getParts().get("first")).getText());
        assertEquals("two\r\n--X", ((TextContent) post.getMultipartFormData().getParts().get("second")).getText());
        assertEquals("one", post.getBody());
        List<File> files = post.getFiles();
        assertEquals(1, files.size());
        assertEquals(new File(folder.getRoot(), "a.bin"), files.get(0));
        assertArrayEquals("\r\n--Xy\r\n\u0001".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(files.get(0).toPath()));
        post.deleteFiles();
        assertFalse(files.get(0).exists());
    }

    @Test
    public void octetStreamSavedToFile() throws Exception {
        HttpServerRequest post = request("PUT /f HTTP/1.1\r\nContent-Type: application/octet-stream\r\nContent-Length: 3\r\n\r\nabcdef");
        List<File> files = post.getFiles();
        assertEquals(1, files.size());
        assertEquals("abc", new String(Files.readAllBytes(files.get(0).toPath()), StandardCharsets.UTF_8));
        assertEquals("", post.getBody());
        TextResponseBody text = new TextResponseBody("ü", null);
        assertArrayEquals("ü".getBytes(StandardCharsets.UTF_8), text.getBytes());
        assertEquals("text/plain", text.getMimeType());
    }
}
