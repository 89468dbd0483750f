/*
 * Writes a MIME multipart message straight to an output stream, one part at a time, with nothing
 * buffered. A root creator is a multipart/related container; createChildMime writes this entity's
 * Content-Type header once, then a boundary delimiter, and returns a child creator on the same
 * stream. That child becomes a multipart/alternative container if it creates children of its own.
 * Callers write a part's headers, then its body, and end a container with closeMultipartMime, so
 * all writes must follow document order.
 */
package Syncronization;

import Utils.BytesAndStingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64OutputStream;

public class MimeCreator {

    /**
     * Shared by a creator and all its children, since each child receives the parent's stream.
     */
    private OutputStream _mimeResult;
    private MimeCreator _parentMime = null;
    private boolean _isChildItemCreated = false;
    private String _boundary=null;
    private int _mimeLevel=0;
    private String _contentType;

    public MimeCreator(OutputStream mimeResult){

        if(mimeResult == null){
            throw new IllegalArgumentException("The output stream parameter is not defined.");
        }

        _mimeResult = mimeResult;
        // The random UUID keeps boundaries of nested containers distinct, so an inner delimiter
        // never matches an outer one.
        _boundary = "=" + _mimeLevel + "__" + UUID.randomUUID().toString() + "=";
        _contentType = "multipart/related";
    }

    /**
     * Reached only from createChildMime, so a child always writes into its parent's stream.
     */
    private MimeCreator(OutputStream mimeResult, MimeCreator parentMime, int parentMimeLevel){
        this(mimeResult);
        if(parentMime == null){
            throw new IllegalArgumentException("The parent MIME entity parameter is not defined.");
        }
        _parentMime = parentMime;
        _mimeLevel = parentMimeLevel+1;
        _contentType = "multipart/alternative";
    }



    public void writeOneHeader(String headerKey, String headerValue) throws IOException {
        writeOneHeader(_mimeResult, headerKey, headerValue);
    }

    /**
     * Blank or null keys and values write nothing. Text is cut into chunks of maxLineLen
     * characters, each ending with a newline, and every chunk after the first starts with a space;
     * a 2,500,000-character header gives lines of 1,000,000, 1,000,000 and 500,000 characters.
     * Bytes use the platform default charset.
     */
    public static void writeOneHeader(OutputStream out, String headerKey, String headerValue) throws IOException {
        if(headerKey==null || headerKey.trim().length()==0)
            return;
        if(headerValue==null || headerValue.trim().length()==0)
            return;
        StringBuilder str= new StringBuilder(headerKey);
        str.append(": ");
        str.append(headerValue);
        int maxLineLen=1000000;
        int ind=0;
        int len;
        // long headers are folded into continuation lines starting with a space
        do{
            len=ind+maxLineLen>str.length() ? str.length()-ind : maxLineLen;
            out.write(str.substring(ind,ind+len).getBytes());
            out.write(BytesAndStingUtils.getNewLineBytes());
            ind+=maxLineLen;
            if(ind>=str.length())
                break;
            out.write(" ".getBytes());

        }while(true);
    }

    /**
     * The header goes out only before the first child because it belongs to this entity's header
     * block, so this entity's other headers must be written before the first call. The newline
     * written next ends that header block, and on later calls it separates the previous part from
     * the next delimiter.
     */
    public MimeCreator createChildMime() throws IOException {

        if(!_isChildItemCreated){
            writeOneHeader("Content-Type", _contentType + "; boundary=\"" + _boundary + "\"");
        }
        _isChildItemCreated = true;

        _mimeResult.write(BytesAndStingUtils.getNewLineBytes());
        _mimeResult.write(("--" + _boundary + BytesAndStingUtils.getNewLine()).getBytes());

        MimeCreator childMime = new MimeCreator(_mimeResult, this, _mimeLevel);
        return childMime;

    }

    /**
     * Writes nothing if no child was created, so a plain leaf part gets no closing delimiter.
     */
    void closeMultipartMime() throws IOException {

        if(_isChildItemCreated){
            _mimeResult.write(BytesAndStingUtils.getNewLineBytes());
            _mimeResult.write(("--" + _boundary + "--" + BytesAndStingUtils.getNewLine()).getBytes());
        }
    }

    /**
     * Writes a child part with three headers, a blank line, then the stream's bytes
     * base64-encoded. The loop stops as soon as read returns 0 or -1.
     */
    void appendChildBinaryAttachment(String fileName, InputStream binaryInputStream) throws IOException {

        MimeCreator fileMime = createChildMime();
        fileMime.writeOneHeader("Content-Transfer-Encoding", "base64");
        fileMime.writeOneHeader("Content-Type", "application/octet-stream; name=\"" + fileName + "\"");
        fileMime.writeOneHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        fileMime._mimeResult.write(BytesAndStingUtils.getNewLineBytes());

        Base64OutputStream stream = new Base64OutputStream(fileMime._mimeResult);

        byte[] buff = new byte[4096];
        int cnt = 0;
        while((cnt = binaryInputStream.read(buff)) > 0){
            stream.write(buff, 0, cnt);
        }
        // eof writes the encoder's remaining buffered bytes and padding without closing the shared
        // output stream, which later parts still need.
        stream.eof();
        stream.flush();
    }

    public OutputStream getOutputStream(){
        return _mimeResult;
    }

    public void appendChildBinaryAttachment(String fileName, Reader binaryReader) throws IOException {

        MimeCreator fileMime = createChildMime();
        fileMime.writeOneHeader("Content-Transfer-Encoding", "base64");
        fileMime.writeOneHeader("Content-Type", "application/octet-stream; name=\"" + fileName + "\"");
        fileMime.writeOneHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        fileMime._mimeResult.write(BytesAndStingUtils.getNewLineBytes());

        Base64OutputStream stream = new Base64OutputStream(fileMime._mimeResult);

        char[] buff = new char[64*1024];
        int cnt = 0;
        while((cnt = binaryReader.read(buff, 0, buff.length)) > 0){
            // Encoding as ISO-8859-1 maps each char to one byte, so the reader's chars are
            // expected to carry byte values 0 to 255.
            stream.write(new String(buff, 0, cnt).getBytes("ISO-8859-1"));
        }
        stream.eof();
        stream.flush();
    }


}
