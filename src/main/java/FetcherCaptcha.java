import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Posts a form body to a URL on its own thread and stores the decoded reply as midlet.im.
 * Afterwards it calls midlet.inputcaptcha(), even when the status was not 200 or the image could
 * not be decoded.
 */
public class FetcherCaptcha implements Runnable {

    private String url;
    private String data;
    private TinhTeSMS midlet;

    public FetcherCaptcha(String url, String data, TinhTeSMS midlet) {
        this.url = url;
        this.midlet = midlet;
        this.data = data;
    }

    /**
     * Exceptions are only printed, so a failure ends the thread without telling the user.
     */
    public void run() {
        try {
            getimage();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }

    }

    /**
     * Each call starts a new thread, and nothing stops two fetches from running at once.
     */
    public void start() {

        Thread t = new Thread(this);
        try {
            t.start();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    private void getimage() throws IOException {
        HttpConnection conn = null;
        DataInputStream is = null;
        OutputStream os = null;
        // The status is shown before Connector.open, so it is visible while the connection blocks.
        midlet.Result("\u00d0ang ta\u0309i...", "\u00d0ang ta\u0309i Captcha...", 0);
        try {
            try {
                conn = (HttpConnection) Connector.open(url);
                conn.setRequestMethod(HttpConnection.POST);
                // Set requrest properties
                conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
                conn.setRequestProperty("Accept_Language", "en-US");
                //"Content-Type" for CONNECTION POST METHOD ONLY
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Getting the output stream may flush the headers
                os = conn.openOutputStream();
                os.write(data.getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
                midlet.Result("Result", "Error: MagicSMS can't connect to server " + midlet.server + "\n" + ex.toString() + ":" + ex.getMessage(), 1);
                return;
            }
            // HTTTP Response
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                // Get the data form the server
                is = conn.openDataInputStream();
                // Length of the input stream
                // May be -1 if unknown
                int length = (int) conn.getLength();
                // The Http server has returned an image
                // Get the data from the server
                byte[] imageData;
                // With a known length, readFully throws EOFException if the stream ends early.
                // That is an IOException, so the catch below reports it and inputcaptcha is
                // skipped.
                if (length != -1) {
                    imageData = new byte[length];
                    // Reads bytes from the input stream and stores
                    // them
                    // in buffer array imageData
                    is.readFully(imageData);
                } else {  // length not available
                    ByteArrayOutputStream bStrm =
                            new ByteArrayOutputStream();
                    // Read the image bytes and write
                    // them in the ByteArrayOutputStream
                    int ch;
                    // read() returns -1 at end of stream, so the whole body is copied byte by
                    // byte.
                    while ((ch = is.read()) != -1) {
                        bStrm.write(ch);
                    }
                    imageData = bStrm.toByteArray();
                    bStrm.close();
                }
                // Create the image from the byte array
                try {
                    // Bytes that are not a decodable image raise IllegalArgumentException. In that
                    // case midlet.im keeps its previous value.
                    midlet.im = Image.createImage(imageData,
                            0, imageData.length);
                } catch (IllegalArgumentException ex) {
                    midlet.Result("Result", "Error: " + ex.toString(), 1);
                }
            } // Response from the server is not HTTP_OK
            // (ResponseCode=200)
            else {
                midlet.Result("Result", "Error: " + conn.getResponseCode() + "\nEx:" + conn.getResponseMessage() + "\nRequest was not completed.!\nPlease try other server.", 1);
            }
            // Show the image in the form
            midlet.inputcaptcha();
        } catch (IOException ex) {
            ex.printStackTrace();
            midlet.Result("Result", "Unable connect to server " + midlet.server + "\nServer not responding\n" + ex.toString() + ":" + ex.getMessage(), 1);
        } finally {
            try {
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (IOException ex) {
            }
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ex) {
            }
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (IOException ex) {
            }
        }
    }
}
