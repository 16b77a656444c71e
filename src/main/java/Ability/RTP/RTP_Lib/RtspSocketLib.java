/*
 * Speaks RTSP over the single TCP socket kept in RtspSession. openSocket must succeed first,
 * because it creates the socket and the read buffer that every later call uses. Each send method
 * writes one request built by buildRequest and then reads its reply with readResponse.
 * readResponse returns true only when the header ends within the buffer, its CSeq matches the
 * session counter and the status is 200. SETUP replies also fill in the server RTP port and the
 * session id that later PLAY and TEARDOWN requests carry.
 */
package Ability.RTP.RTP_Lib;

import Ability.RTP.RTP_Function.RtspClient;
import Ability.RTP.RTP_Structure.RtspSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;

public class RtspSocketLib {
    private static final String TAG = "B_Q_U";

    public void release() {
    }

    public boolean openSocket(RtspSession session) {
        boolean ret = false;
        RtspClient.Log(TAG, "B_Q_V start", 2);
        try {
            // The Socket constructor connects before it returns and throws on an unknown host or a
            // refused connection; the timeout then makes every later read throw after TimeOutLimit
            // ms instead of blocking.
            session.tcpSocket = new Socket(session.serverAddress, session.serverRtspPort);
            session.tcpSocket.setSoTimeout(RtspClient.TimeOutLimit);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (session.tcpSocket == null) {
            RtspClient.Log(TAG, "B_P_O open fail", 2);
        } else {
            if (session.tcpSocket.isConnected()) {
                RtspClient.Log(TAG, "B_P_O open success", 2);
                // The buffer is allocated only here, and readResponse needs it, so no reply can be
                // read before a successful open.
                session.tcpReadBuffer = new byte[RtspConstants.BUFFER_SIZE];

                RtspClient.Log(TAG, "B_S_E end", 2);
                ret = true;
            } else {
                RtspClient.Log(TAG, "B_P_O open fail", 2);
            }
        }

        return ret;
    }

    public void closeSocket(RtspSession session) {

        RtspClient.Log(TAG, "B_Q_W start", 2);
        if (session.tcpSocket != null) {
            try {
                // The field is not cleared, so tcpSocket still refers to the closed socket
                // afterwards.
                session.tcpSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        RtspClient.Log(TAG, "B_Q_W end", 2);
    }

    public boolean sendOptions(RtspSession session) {
        boolean ret = false;

        RtspClient.Log(TAG, "B_Q_X start", 2);
        // The && short-circuits, so the reply is read only if the write succeeded; the other send
        // methods follow the same pattern.
        if (sendRequest(RtspConstants.METHOD_OPTIONS, session) && readResponse(RtspConstants.METHOD_OPTIONS, session)) {
            RtspClient.Log(TAG, "B_Q_X end", 2);
            ret = true;
        }

        return ret;
    }

    public boolean sendDescribe(RtspSession session) {
        boolean ret = false;

        RtspClient.Log(TAG, "B_R_C start", 2);

        if (sendRequest(RtspConstants.METHOD_DESCRIBE, session) && readResponse(RtspConstants.METHOD_DESCRIBE, session)) {
            RtspClient.Log(TAG, "B_R_C end", 2);
            ret = true;
        }

        return ret;
    }

    public boolean sendSetup(RtspSession session) {
        boolean ret = false;

        RtspClient.Log(TAG, "B_R_E start", 2);

        if (sendRequest(RtspConstants.METHOD_SETUP, session) && readResponse(RtspConstants.METHOD_SETUP, session)) {
            RtspClient.Log(TAG, "B_R_E end", 2);
            ret = true;
        }

        return ret;
    }

    public boolean sendPlay(RtspSession session) {
        boolean ret = false;

        RtspClient.Log(TAG, "B_R_G start", 2);

        if (sendRequest(RtspConstants.METHOD_PLAY, session) && readResponse(RtspConstants.METHOD_PLAY, session)) {
            RtspClient.Log(TAG, "B_R_G end", 2);
            ret = true;
        }

        return ret;
    }

    public boolean sendTeardown(RtspSession session) {

        boolean ret = false;

        RtspClient.Log(TAG, "B_R_I start", 2);
        if (sendRequest(RtspConstants.METHOD_TEARDOWN, session) && readResponse(RtspConstants.METHOD_TEARDOWN, session)) {
            RtspClient.Log(TAG, "B_R_I end", 2);
            ret = true;
        }

        return ret;
    }

    // Private utility methods

    private boolean sendRequest(String request, RtspSession session) {
        // Writes the whole request at once in the platform default charset; any IOException, such
        // as one from a closed socket, makes it return false.
        boolean ret = true;
        String SocketContent = buildRequest(request, session);
        try {
            DataOutputStream outputStream = new DataOutputStream(session.tcpSocket.getOutputStream());
            outputStream.write(SocketContent.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    private boolean readResponse(String request, RtspSession session) {
        DataInputStream inputStream;
        try {
            inputStream = new DataInputStream(session.tcpSocket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        String rawResponse = null;
        int headerLength = 0;
        int ReciveHeadCheckCount = 0;
        // Reads one byte at a time until a blank line. The counter tracks CR LF CR LF: even counts
        // expect CR, odd counts expect LF, and any other byte resets it. For "OK\r\n\r\n" the
        // counts go 0,0,1,2,3,4, and the loop breaks on the last LF.
        while (true) {
            // The check runs before each store, so a header longer than the 500-byte buffer fails
            // instead of being written past its end.
            if (headerLength >= session.tcpReadBuffer.length) {
                RtspClient.Log(TAG, "response header too long", 2);
                return false;
            }
            try {
                session.tcpReadBuffer[headerLength] = inputStream.readByte();
                if (ReciveHeadCheckCount % 2 == 0) {
                    if (session.tcpReadBuffer[headerLength] == 13) {/// \r
                        ReciveHeadCheckCount++;
                    } else {
                        ReciveHeadCheckCount = 0;
                    }
                } else if (session.tcpReadBuffer[headerLength] == 10) {///\n
                    ReciveHeadCheckCount++;
                } else {
                    ReciveHeadCheckCount = 0;
                }

                // headerLength is not advanced on the final LF, so the parsed text covers bytes 0
                // to headerLength-1 and leaves out that last byte.
                if (ReciveHeadCheckCount == 4) { //Header接收完成
                    break;
                }
                headerLength++;
            } catch (IOException e) {
                e.printStackTrace();
                RtspClient.Log(TAG, "response error", 2);
                try {
                    rawResponse = new String(session.tcpReadBuffer, 0, headerLength, "UTF-8");
                    RtspClient.Log(TAG, rawResponse, 1);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                return false;
            }
        }

        try {
            rawResponse = new String(session.tcpReadBuffer, 0, headerLength, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String CseqStr = extractBetween(rawResponse, "CSeq: ", "\r");
        if (CseqStr == null) {
            RtspClient.Log(TAG, "No find Cseq in response", 2);
            return false;
        }

        int Cseq = Integer.valueOf(CseqStr);

        // The reply must echo the CSeq of the request just sent. The counter advances only on a
        // match, so the next request carries the next number; for example, request 3 answered with
        // 3 makes the next request 4.
        if (Cseq != session.CSeq) {
            RtspClient.Log(TAG, "Response Cseq not match,request:" + session.CSeq + " response:" + Cseq, 2);
            return false;
        }

        session.CSeq++;

        try {
            if (request.equals(RtspConstants.METHOD_OPTIONS)) {

            } else if (request.equals(RtspConstants.METHOD_DESCRIBE)) {
                String describeStr = extractBetween(rawResponse, "Content-Length: ", "\r");
                if (describeStr == null) {
                    RtspClient.Log(TAG, "No find describeNum in response", 2);
                    return false;
                }
                int describeNum = Integer.valueOf(describeStr);
                RtspClient.Log(TAG, "describeNum:" + describeNum, 2);

                // read the SDP body right after the header
                int bodyOffset = headerLength;
                byte[] bodyBuffer = session.tcpReadBuffer;

                // The body goes into the same buffer right after the header, so it may use only
                // the space left; for example, a 200-byte header leaves room for a body of at most
                // 300 bytes.
                if (describeNum < 0 || describeNum > bodyBuffer.length - bodyOffset) {
                    RtspClient.Log(TAG, "describeNum out of range:" + describeNum, 2);
                    return false;
                }

                // readFully blocks until exactly describeNum bytes arrive, or throws, so the whole
                // body is read before the next request.
                inputStream.readFully(bodyBuffer, bodyOffset, describeNum);

            } else if (request.equals(RtspConstants.METHOD_SETUP)) {
                // "server_port=6970-6971" yields "6970"; the Session value is cut at its first
                // ';', so "Session: 1234;timeout=60" gives "1234".
                String ServerPortStr = extractBetween(rawResponse, "server_port=", "-");
                session.Session = extractBetween(rawResponse, "Session: ", "\r");
                if (session.Session != null && session.Session.indexOf(';') != -1) {
                    session.Session = session.Session.substring(0, session.Session.indexOf(';')).trim();
                }

                if (ServerPortStr == null) {
                    RtspClient.Log(TAG, "No find Cseq in response", 2);
                    return false;
                }

                if (session.Session == null) {
                    RtspClient.Log(TAG, "No find Session in response", 2);
                    return false;
                }

                session.serverRtpPort = Integer.parseInt(ServerPortStr);

                RtspClient.Log(TAG, "B_R_S.B_O_O:" + session.serverRtpPort + ",B_R_S.Session:" + session.Session, 2);
            } else if (request.equals(RtspConstants.METHOD_PLAY)) {

            } else if (request.equals(RtspConstants.METHOD_TEARDOWN)) {

            }

            // The status is checked only after the per-method parsing, so a failure there returns
            // false first; "RTSP/1.0 200 OK" yields "200".
            String resultStr = extractBetween(rawResponse, "RTSP/1.0 ", " ");
            if (resultStr == null) {
                RtspClient.Log(TAG, "No find result in response", 2);
                return false;
            }

            int result = Integer.parseInt(resultStr);

            if (result == RtspConstants.STATUS_OK) {
                RtspClient.Log(TAG, "B_R_M " + request + " OK", 1);
                return true;
            } else {
                RtspClient.Log(TAG, "B_R_M " + request + " NG", 1);
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the text between the first frontStr and the next endStr after it, or null if either
     * is absent; for example, "CSeq: 7\r\n" with "CSeq: " and "\r" gives "7".
     */
    private String extractBetween(String contentStr, String frontStr, String endStr) {
        String ExtractStr = null;
        int startIndex = contentStr.indexOf(frontStr);
        if (startIndex != -1) {
            startIndex += frontStr.length();
            int endIndex = contentStr.indexOf(endStr, startIndex);
            if (endIndex != -1) {
                ExtractStr = contentStr.substring(startIndex, endIndex);
            }
        }

        return ExtractStr;
    }

    private String buildRequest(String type, RtspSession session) {
        // Every request starts with the request line, CSeq and User-Agent; each method then adds
        // its own headers and the blank line that ends the request.
        String SocketContent = new String(type + " " + session.streamUrl + " " + RtspConstants.RTSP_VERSION + "\r\n" + "CSeq: " + session.CSeq + "\r\n" + "User-Agent: " + RtspConstants.USER_AGENT + "\r\n");
        if (type.equals(RtspConstants.METHOD_OPTIONS)) {
            SocketContent += "\r\n";
        } else if (type.equals(RtspConstants.METHOD_DESCRIBE)) {
            SocketContent += "Accept: Applecation/sdp" + "\r\n" + "\r\n";
        } else if (type.equals(RtspConstants.METHOD_SETUP)) {
            // Requests a unicast port pair that starts at clientRtpPort; for example, port 5000
            // gives "client_port=5000-5001".
            SocketContent += "Transport: RTP/AVP;unicast;client_port=" + session.clientRtpPort + "-" + (session.clientRtpPort + 1) + "\r\n" + "\r\n";
        } else if (type.equals(RtspConstants.METHOD_PLAY)) {
            // Carries the Session id from the SETUP reply and asks to play from time 0 with no
            // end.
            SocketContent += "Session: " + session.Session + "\r\n" + "Range: npt=0.000-" + "\r\n" + "\r\n";
        } else if (type.equals(RtspConstants.METHOD_TEARDOWN)) {
            SocketContent += "Session: " + session.Session + "\r\n" + "\r\n";
        } else {
            RtspClient.Log(TAG, "MakeRTSPSocketContent no handle this type!!!", 2);
            SocketContent = null;
        }

        return SocketContent;
    }
}
