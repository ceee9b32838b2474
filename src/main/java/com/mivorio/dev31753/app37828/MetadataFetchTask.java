/*
 * Opens a stream URL asking for ICY metadata and reports its station name and current stream title
 * to a listener. The station name comes from the icy-name header; the metadata interval comes from
 * the icy-metaint header or, failing that, from header lines embedded at the start of the body.
 * After skipping that many audio bytes it reads the length-prefixed metadata block and extracts
 * StreamTitle. Playlist responses, a missing interval, a header-scan timeout or an I/O failure end
 * the fetch early with whatever was gathered, and onPostExecute passes the result to the listener
 * unless the task was cancelled.
 */
package com.mivorio.dev31753.app37828;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MetadataFetchTask extends AsyncTask {
    OnMetadataListener listener;
    private long startTimeMillis;
    private long metadataTimeMillis;
    private long timeoutMillis;
    private boolean stopped;
    private String url;

    public MetadataFetchTask(OnMetadataListener listener, long timeoutMillis) {
        this.stopped = false;
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    private Metadata fetchMetadata(String... params) {
        Metadata md = new Metadata();
        InputStream in = null;

        try {
            // Only the first execute argument is used, and it is stored so getUrl can report it.
            this.url = params[0];
            this.startTimeMillis = System.currentTimeMillis();
            URL url = new URL(this.url);
            URLConnection con = url.openConnection();
            // Icy-MetaData: 1 asks an ICY server to interleave metadata blocks into the audio
            // stream and announce their spacing.
            con.setRequestProperty("Icy-MetaData", "1");
            con.setRequestProperty("Connection", "close");
            con.setRequestProperty("Accept", "*/*");
            con.connect();
            Map<String, List<String>> headers = con.getHeaderFields();
            in = new BufferedInputStream(con.getInputStream());
            if (headers.containsKey("icy-name")) {
                List<String> names = headers.get("icy-name");
                md.stationName = names.get(0);
            }

            int metaInt;
            // Playlist content types carry no inline metadata, so such responses return with at
            // most the station name.
            if (!headers.containsKey("icy-metaint")) {
                int size = M3uPlaylist.contentTypes.size() + PlsPlaylist.contentTypes.size()
                        + AsxPlaylist.contentTypes.size() + XspfPlaylist.contentTypes.size();
                List<String> contentTypes = new ArrayList<>(size);
                contentTypes.addAll(M3uPlaylist.contentTypes);
                contentTypes.addAll(PlsPlaylist.contentTypes);
                contentTypes.addAll(AsxPlaylist.contentTypes);
                contentTypes.addAll(XspfPlaylist.contentTypes);
                if (StreamUtils.hasContentType(con, contentTypes)) {
                    this.stopped = true;
                    return md;
                }

                // the interval may also be sent in the stream itself, so read up to the end of its headers
                CharRingBuffer headerBuffer = new CharRingBuffer(4096);
                long startTime = System.currentTimeMillis();
                int count = 0;
                int result;

                // Reads the body byte by byte until the blank line ending the embedded headers;
                // roughly every 32 KiB it compares elapsed time with timeoutMillis, continuing
                // while within it and stopping once it is exceeded or the clock went backwards.
                // With a 5000 ms timeout, a check at 1200 ms continues and one at 5300 ms returns.
                while ((result = in.read()) != -1) {
                    headerBuffer.append((char) result);
                    if (headerBuffer.endsWith("\r\n\r\n")) {
                        break;
                    }

                    if (this.isCancelled()) {
                        return md;
                    }

                    if (count > 32768) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        if (elapsed >= 0L && elapsed < this.timeoutMillis) {
                            count = 0;
                            continue;
                        }

                        this.stopped = true;
                        return md;
                    }

                    ++count;
                }

                // Matches an icy-metaint line framed by CRLFs in the collected text and takes its
                // value as the interval.
                Pattern pattern = Pattern.compile("\\r\\n(icy-metaint):\\s*(.*)\\r\\n");
                Matcher matcher = pattern.matcher(headerBuffer.toString());
                if (matcher.find()) {
                    metaInt = Integer.parseInt(matcher.group(2));
                } else {
                    metaInt = -1;
                }
            } else {
                List<String> metaInts = headers.get("icy-metaint");
                metaInt = Integer.parseInt(metaInts.get(0));
            }

            if (metaInt == -1) {
                this.stopped = true;
                return md;
            }

            this.metadataTimeMillis = System.currentTimeMillis();
            // A metadata length byte is multiplied by 16, so 4080 (255 * 16) is the largest
            // possible block; it serves only as the limit until the real length byte is read.
            int blockLength = 4080;
            StringBuilder metadataBlock = new StringBuilder(blockLength);
            int count = 0;
            int result;

            // Counts body bytes: byte metaInt + 1 is the length byte and the next length * 16
            // bytes are metadata, with zero padding dropped. For metaInt 16000 and length byte 2,
            // bytes 16002 to 16033 are collected and the loop stops at 16033; a length byte of 0
            // stops it immediately with an empty block.
            while ((result = in.read()) != -1) {
                ++count;
                if (count == metaInt + 1) {
                    blockLength = result * 16;
                }

                if (count > metaInt + 1 && count <= metaInt + 1 + blockLength && result != 0) {
                    metadataBlock.append((char) result);
                }

                if (count > metaInt + blockLength || this.isCancelled()) {
                    break;
                }
            }

            Map<String, String> metadata = parseMetadata(metadataBlock.toString());
            if (metadata.containsKey("StreamTitle")) {
                md.streamTitle = metadata.get("StreamTitle");
                md.streamTitle = md.streamTitle.trim();
            }
        } catch (MalformedURLException e) {
            return md;
        } catch (IOException e) {
            return md;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return md;
    }

    /**
     * Splits the block on semicolons and keeps only parts that are entirely letters, an equals
     * sign and a single-quoted value; e.g. "StreamTitle='A - B';StreamUrl='';" yields StreamTitle
     * "A - B" and StreamUrl "".
     */
    private static Map<String, String> parseMetadata(String metaString) {
        Map<String, String> metadata = new HashMap<>();
        String[] metaParts = metaString.split(";");
        Pattern p = Pattern.compile("^([a-zA-Z]+)=\\\'(.*)\\\'$");

        for (int i = 0; i < metaParts.length; ++i) {
            Matcher m = p.matcher(metaParts[i]);
            if (m.find()) {
                metadata.put(m.group(1), m.group(2));
            }
        }

        return metadata;
    }

    /**
     * Returns an empty string before doInBackground has stored the URL and after cancellation
     * resets it.
     */
    public final String getUrl() {
        return this.url != null ?
                this.url :
                "";
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.fetchMetadata((String[]) params);
    }

    /**
     * Dropping the listener and resetting the URL means a cancelled task reports nothing;
     * onPostExecute also checks isCancelled.
     */
    @Override
    protected final void onCancelled() {
        this.listener = null;
        this.url = "";
        this.metadataTimeMillis = 0L;
    }

    @Override
    protected final void onPostExecute(Object res) {
        Metadata md = (Metadata) res;
        if (!isCancelled() && this.listener != null) {
            if (md != null) {
                this.listener.onMetadataReceived(md.streamTitle, md.stationName);
            } else {
                this.listener.onMetadataReceived("", "");
            }
        }

    }

    public interface OnMetadataListener {
        void onMetadataReceived(String streamTitle, String stationName);
    }

    /**
     * Fields default to empty strings, so the listener receives "" for anything not found.
     */
    static final class Metadata {
        String streamTitle = "";
        String stationName = "";
    }
}
