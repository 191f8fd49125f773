package net.ixletro.android.taskerm;

import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;
import com.fenvolia.taskerm.helper.HelperExecuteService;
import com.fenvolia.taskerm.util.ReportingList;
import com.fenvolia.taskerm.util.StringUtilsKt;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {


    private int sendHttpRequest(String method, String url, String username,
                                String postBody, boolean postBIsFile, int timeout, String contentType,
                                String cookie, String useragent, File outputFile,
                                Bundle extras, boolean sslTrustAll, boolean sslTrustHostname,
                                boolean notifyErrors) {
        VariableUtil.setSystemVar(this, 42, "");
        VariableUtil.setSystemVar(this, 41, "-1");

        VariableUtil.setVariableFromBundle(this, "%header", extras);

        boolean https = url.startsWith("https://");
        SSLSocketFactory fac = null;

        int status = -1;
        HttpURLConnection con = null;
        try {
            URL urlo = new URL(url);

            if (https && sslTrustAll) {
                fac = createSslSocketFactory();
            }
            con = (HttpURLConnection) urlo.openConnection();

            if (https && sslTrustHostname) {
                ((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return true;
                    }
                });
            }

            boolean treatHandlingAsText = true;
            boolean specifiedContentType = false;
            if (!TextUtils.isEmpty(contentType)) {
                treatHandlingAsText = StringUtilsKt.isTextContentType(contentType);
                specifiedContentType = true;
                if (method.equals("POST")) {
                    con.setRequestProperty("Content-Type", contentType);
                }
            }

            if (!TextUtils.isEmpty(cookie)) {
                con.setRequestProperty("Cookie", cookie);
            }

            String ua = (useragent.length() == 0) ? Utils.getUserAgent(true) : useragent;
            con.setRequestProperty("User-Agent", ua);
            con.setRequestMethod(method);

            if (postBody != null) {
                con.setRequestProperty("Connection", "close");
            }

            if (!TextUtils.isEmpty(username)) {
                con.setRequestProperty("Authorization", "Basic " + Base64Codec.encodeString(username));
            }

            File file = null;

            TaskerLog.logInfo("E", "body isfile: " + postBIsFile + " cont: " + postBody);

            if (postBody != null) {
                long length;
                if (postBIsFile) {
                    file = new File(postBody);
                    length = file.length();
                } else {
                    length = postBody.getBytes().length;
                }

                TaskerLog.logInfo("E", "set content-length: " + length);

                String ls = String.valueOf(length);
                con.setRequestProperty("Content-Length", ls);
                con.setFixedLengthStreamingMode((int) length);
            }

            con.setDoOutput(postBody != null);

            con.setDoInput(true);
            con.setReadTimeout(timeout);
            con.setConnectTimeout(timeout);

            if (postBody != null) {
                if (postBIsFile) {
                    TaskerLog.logInfo("E", "write postBody file");
                    OutputStream os = null;
                    BufferedInputStream bis = null;
                    try {
                        os = con.getOutputStream();
                        bis = new BufferedInputStream(new FileInputStream(file));
                        int read;
                        byte[] buf = new byte[8192];
                        while ((read = bis.read(buf)) > 0) {
                            os.write(buf, 0, read);
                        }

                        os.flush();
                        os.close();
                    } finally {
                        if (bis != null) {
                            Utils.closeQuietly(bis);
                        }
                    }
                } else {
                    TaskerLog.logInfo("E", "write postBody string");
                    OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                    wr.write(postBody);
                    wr.flush();
                    wr.close();
                }

                TaskerLog.logInfo("E", "done post body");
            }

            int response = con.getResponseCode();

            VariableUtil.setSystemVar(this, 41, String.valueOf(response));

            BufferedReader br = null;
            StringBuilder httpd = new StringBuilder();
            boolean success = response >= 200 && response <= 299;
            boolean clientError = response >= 400 && response <= 499;
            boolean serverError = response >= 500 && response <= 599;

            int contentLength = -1;
            if (!method.equals("HEAD") && (success || clientError || serverError)) {

                String serverContentType = con.getContentType();

                // If the user didn't specify a content type or it's a POST, a textual server content type means text handling
                if (!specifiedContentType || method.equals("POST")) {
                    TaskerLog.logInfo("E", "user didn't specify content type, server said " + serverContentType);

                    if (StringUtilsKt.isTextContentType(serverContentType)) {
                        treatHandlingAsText = true;
                    }
                }
                if (treatHandlingAsText || clientError || serverError) {
                    int maxSize = prefs.getInt("hfSz", 256000);
                    BufferedWriter outputFileWriter = null;
                    try {
                        InputStream downloadStream;
                        if (clientError || serverError) {
                            downloadStream = con.getErrorStream();
                        } else {
                            downloadStream = con.getInputStream();
                        }
                        InputStreamReader isr = new InputStreamReader(downloadStream,
                                Utils.getCharset(serverContentType));

                        br = new BufferedReader(isr);

                        if (outputFile != null) {
                            FileUtil.ensureParentDirExists(outputFile);
                            outputFileWriter = new BufferedWriter(new FileWriter(outputFile, false), 8192);
                        }

                        String line;
                        while (!cancelled && ((line = br.readLine()) != null)) {
                            if (outputFileWriter != null) {
                                outputFileWriter.write(line);
                                outputFileWriter.write("\n");
                            }

                            if (httpd.length() < maxSize) {
                                httpd.append(line);
                                httpd.append('\n');
                            }
                        }

                        TaskerLog.logInfo("E", "got: " + httpd.toString());
                    } catch (OutOfMemoryError e) {
                        TaskerLog.logErrorIf("E", notifyErrors, "sendHTTPReq:" + e.getMessage());
                    } finally {
                        Utils.closeQuietly(br);
                        Utils.closeQuietly(outputFileWriter);
                    }

                    contentLength = httpd.length();
                } else if (outputFile != null) {
                    FileUtil.ensureParentDirExists(outputFile);

                    FileOutputStream fos = null;
                    DataInputStream dis = null;
                    try {
                        dis = new DataInputStream(con.getInputStream());
                        fos = new FileOutputStream(outputFile);

                        int bytesRead = -1;
                        int totalLength = -1;

                        byte[] buf = new byte[8192];
                        while (!cancelled && ((bytesRead = dis.read(buf)) > 0)) {
                            fos.write(buf, 0, bytesRead);
                            totalLength += bytesRead;
                        }

                        contentLength =
                                -1 != totalLength ? totalLength - 1 : totalLength;

                        Utils.closeQuietly(dis);

                        fos.flush();
                        fos.close();
                    } finally {
                        Utils.closeQuietly(dis);

                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    }
                }
            }

            if (!cancelled) {
                String httpdata = httpd.toString();

                if (httpdata.length() > 0) {
                    String httpnl = httpdata;
                    if (httpnl.endsWith("\n")) {
                        httpnl = httpnl.substring(0, httpdata.length() - 1);
                    }

                    helper.writeOutput("%httpd", httpnl, extras, "E");
                    VariableUtil.setSystemVar(this, 42, httpnl);
                } else {
                    VariableUtil.clearSystemVar(this, 42);
                }

                VariableUtil.setSystemVar(this, 43,
                        String.valueOf(con.getContentLength() == -1 ? contentLength : con.getContentLength()));
            }

            Map<String, List<String>> headers = con.getHeaderFields();
            if (headers != null) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    String name = header.getKey();
                    if (name == null) {
                        name = "Status";
                    }

                    List<String> values = header.getValue();
                    if (values != null) {
                        for (String value : values) {
                            VariableUtil.addHeaderVar(this, "%header",
                                    Integer.MAX_VALUE, name + ": " + value, true, extras);
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            status = -3;
            TaskerLog.logDebugIf("E", notifyErrors, "nfe, using a proxy ? " + nfe.toString());
        } catch (UnknownHostException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_unknown_host, new Object[]{url});
        } catch (MalformedURLException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_bad_url, new Object[]{url});
        } catch (SocketException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_socket_err, new Object[]{url, e.getMessage()});
        } catch (ProtocolException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_prot_err, new Object[]{url, e.toString()});
        } catch (IOException e) {
            status = -3;
            logErrorResource(notifyErrors, R.string.fi_io_err, new Object[]{url, e.toString()});
        } finally {
            if (con != null) {
                con.disconnect();
            }

            if (fac != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(fac);
            }
        }

        return status;
    }

}
