/*
 * Blocking HTTP helper: download reads a URL with the default GET, and post sends a body prefixed
 * by its 4-byte length. Both drop a leading 4-byte int from the reply and gather the rest into the
 * public response array. Connection and streams sit in fields that each call resets to null at its
 * end, so two calls on one instance must not overlap. setUrl keeps the URL that post uses when
 * fromResource is true.
 */
package ru.zennovia.gprs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {
    private String url;

    private HttpConnection connection;
    private DataOutputStream output;
    private DataInputStream input;

    public byte[] response;

    public HttpClient() {
        this.url = null;

        this.connection  = null;
        this.output      = null;
        this.input       = null;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * Функция для обычного запроса
     * @param url - ссылка
     */
    public final void download(String url) {
        response = null;
        String ua = "ru.example.seaBattle.j2me-enter";
        int responseCode = 0;
        this.connection = null;
        this.input = null;
        try {
            this.connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestProperty("User-Agent", ua);
            this.input = connection.openDataInputStream();

            // The first four bytes are read as a big-endian int and discarded; a reply shorter
            // than that throws and leaves response null.
            int length = this.input.readInt();

            // response doubles as the 256-byte read buffer until the collected bytes replace it.
            response = new byte[256];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int chunkSize;
            while(true) {
                try {
                    chunkSize = this.input.read(response);
                } catch (Exception e) {
                    // A read error ends the loop but keeps the bytes gathered so far.
                    chunkSize = 0;
                    break;
                }
                if(chunkSize == -1)
                    break;
                bytes.write(response, 0, chunkSize);
            }
            response = bytes.toByteArray();
            bytes.close();

            this.input.close();
            connection.close();
        } catch (Exception e) {
            // Each close has its own try, so a null input still lets the connection close.
            try { this.input.close(); } catch (Exception ex) {}
            try { this.connection.close(); } catch (Exception ex) {}
            this.input =null;
            this.connection = null;
        }
        this.input =null;
        this.connection = null;
    }

    public final void post(String url, byte[] data, boolean fromResource) {
        response = null;
        String ua = "ru.example.seaBattle.j2me-enter";
        int responseCode = 0;
        this.connection = null;
        this.input = null;
        this.output = null;
        try {
            if(fromResource)
                url = this.url;
            this.connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent", ua);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if(data != null)
                connection.setRequestProperty("Content-Length", "" + (data.length+4));
            else
                connection.setRequestProperty("Content-Length", "0");

            output  = connection.openDataOutputStream();
            if(data != null) {
                output.writeInt(data.length);
                output.write(data);
            }
            // Reading the status sends the request; the code is not checked, so the body is read
            // whatever the status.
            responseCode    = connection.getResponseCode();
            output.close();

            input = connection.openDataInputStream();
            int length = input.readInt();

            response = new byte[256];
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
            int chunk;
            // Unlike download, a read error here reaches the outer catch and discards the whole
            // reply.
            while((chunk = input.read(response)) != -1) {
                bytesOutputStream.write(response, 0, chunk);
            }
            response = bytesOutputStream.toByteArray();
            bytesOutputStream.close();

            input.close();
            connection.close();

        } catch (Exception e) {
            // No reply, as when the connection fails before it is read.
            response = null;
            try { this.output.close(); } catch (Exception ex) {}
            try { this.input.close(); } catch (Exception ex) {}
            try { this.connection.close(); } catch (Exception ex) {}
            this.connection  = null;
            this.input       = null;
            this.output      = null;
        }
        this.connection  = null;
        this.input       = null;
        this.output      = null;
    }
}
