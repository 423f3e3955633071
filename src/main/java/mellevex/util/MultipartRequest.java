package mellevex.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A multipart/form-data request body made of named parts.
 */
public class MultipartRequest {

    /**
     * The time plus the process-wide counter keeps two requests made in the same millisecond
     * apart.
     */
    String m_boundary = "----IMMultipart" + System.currentTimeMillis() + "." + Helper.getCounter();

    /**
     * The parts, each as its header bytes followed by its data bytes.
     */
    Vector<byte[]> m_parts = new Vector<byte[]>();

    /**
     * @param fileName the file name of an uploaded file, null for a plain field
     */
    public void addPart(String name, String fileName, byte[] data) {
        // name and fileName are inserted without escaping.
        String header = "--" + m_boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"";
        if (fileName != null) {
            header += "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream";
        }
        // A blank line (CRLF CRLF) separates the part header from its data.
        m_parts.add((header + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        m_parts.add(data);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + m_boundary;
    }

    byte[] getEnd() {
        return ("--" + m_boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return the exact number of bytes writeMultipartBodyTo writes
     */
    public long getBodyLength() {
        long length = getEnd().length;
        for (int i = 0; i < m_parts.size(); i += 2) {
            // The 2 counts the CRLF written after each part's data. For example, a 60-byte header
            // with 5 data bytes adds 67.
            length += m_parts.get(i).length + m_parts.get(i + 1).length + 2;
        }
        return length;
    }

    public void writeMultipartBodyTo(OutputStream os) throws IOException {
        // Must write exactly the bytes getBodyLength counts.
        for (int i = 0; i < m_parts.size(); i += 2) {
            os.write(m_parts.get(i));
            os.write(m_parts.get(i + 1));
            os.write(new byte[] { '\r', '\n' });
        }
        os.write(getEnd());
    }
}
