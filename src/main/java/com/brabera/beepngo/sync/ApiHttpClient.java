/*
 * Sends Apache HttpClient request objects over HttpURLConnection and rebuilds the reply as an
 * Apache HttpResponse, so callers keep the Apache request and response types. One instance per
 * process is created lazily under a lock. It holds the application context and a user agent built
 * from the package name and version code. executeAs reads the whole body into a string and maps it
 * with the shared Gson. executeStreaming hands a character stream, gunzipped when the response
 * says gzip, to a streaming handler. Both go through execute, and both turn any status of 300 or
 * above into the server error exception carrying the body text.
 */
package com.brabera.beepngo.sync;

import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.responsehandler.BaseGsonStreamingResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import lombok.NonNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A process-wide HTTP client for Apache HttpUriRequests, run over HttpURLConnection. JSON bodies are parsed with the shared
 * Gson.
 */
public class ApiHttpClient {

    private static final Logger log = LoggerFactory.getLogger(ApiHttpClient.class);

    /**
     * Created on the first getInstance call and reused afterwards; every read and write happens
     * while holding LOCK.
     */
    private static ApiHttpClient instance;
    /**
     * Monitor for the lazy creation; an empty array works as a plain lock object.
     */
    private static final Object LOCK = new Object[0];

    /**
     * Only the first successful call's context matters, because its application context is kept.
     * Later contexts are only checked for null.
     */
    public static ApiHttpClient getInstance(@NonNull Context context) {
        synchronized (LOCK) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            if (instance == null) {
                instance = new ApiHttpClient(context);
            }
            return instance;
        }
    }

    private final Context appContext;
    private final String userAgent;

    private ApiHttpClient(Context context) {
        // The application context is kept instead of the given one so the singleton does not hold
        // on to an activity or service that may be destroyed.
        appContext = context.getApplicationContext();

        // Fallback used when the package lookup below throws NameNotFoundException.
        String userAgent = "BeepNGo/0";
        try {
            String packageName = context.getPackageName();
            // The result is the package name, a slash and the version code, e.g.
            // "com.example.app/42" for version code 42.
            userAgent = packageName + "/" + context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // don't care
        }

        this.userAgent = userAgent;
    }

    /**
     * Runs the request as AndroidHttpClient did: 60 s timeouts, no redirects
     * followed, this client's user agent. The body of an error status is its error stream.
     */
    private HttpResponse execute(HttpUriRequest request) throws IOException {
        // The same 60000 ms limit applies to connecting and to each read.
        int timeout = 60 * 1000;
        // openConnection does not connect yet; all properties must be set before getOutputStream
        // or getResponseCode, which open the connection.
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // This is set before the header loop, so a User-Agent header on the request is added as a
        // second value rather than replacing this one.
        connection.setRequestProperty("User-Agent", userAgent);
        for (Header header : request.getAllHeaders()) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        // Only entity-enclosing requests such as POST or PUT can carry a body; for others body
        // stays null and no output stream is opened.
        HttpEntity body = request instanceof HttpEntityEnclosingRequest
                ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
        if (body != null) {
            if (body.getContentType() != null) {
                // The content type lives on the entity, not among the headers copied above, so it
                // is set here.
                connection.setRequestProperty(HTTP.CONTENT_TYPE, body.getContentType().getValue());
            }
            // setDoOutput must come before getOutputStream, and the whole body is written before
            // the response code is requested.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            try {
                body.writeTo(out);
            } finally {
                out.close();
            }
        }
        // Blocks until the status line arrives; connection and read failures surface here as
        // IOException to the caller.
        int status = connection.getResponseCode();
        // Every response is labelled HTTP/1.1 whatever the server sent; only the code and reason
        // phrase come from the connection.
        BasicHttpResponse response = new BasicHttpResponse(
                new BasicStatusLine(HttpVersion.HTTP_1_1, status, connection.getResponseMessage()));
        // Each value of a multi-valued header is added separately, so repeated headers keep all
        // their values.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // The status line is listed under a null key.
            if (header.getKey() != null) {
                for (String value : header.getValue()) {
                    response.addHeader(header.getKey(), value);
                }
            }
        }
        // HttpURLConnection throws from getInputStream for 400 and above, so the error stream is
        // used there. It is null when the server sent no body, and then the response has no
        // entity.
        InputStream content = status >= HttpStatus.SC_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
        if (content != null) {
            // A content length of -1 (unknown) is passed through, and InputStreamEntity treats it
            // as unknown length.
            InputStreamEntity entity = new InputStreamEntity(content, connection.getContentLength());
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);
        }
        // The body stream is left open for the caller to read.
        return response;
    }

    /**
     * Any status of 300 or above throws BraberaServerErrorException carrying the body. Otherwise
     * the body is parsed into clazz, and a missing body yields null.
     */
    public <T> T executeAs(final HttpUriRequest request, final Class<T> clazz) throws ClientProtocolException, IOException {
        // An anonymous ResponseHandler is built and called at once on the result of execute;
        // nothing keeps it afterwards.
        return new ResponseHandler<T>() {
            @Override
            public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                StatusLine statusLine = response.getStatusLine();

                final int responseCode = statusLine.getStatusCode();

                // Statuses other than 200 below 300, such as 204, are logged here but still parsed
                // below.
                if (responseCode != HttpStatus.SC_OK) {
                    log.debug("<< ({}) {}", request.getURI(), response.getStatusLine());
                }

                HttpEntity entity = response.getEntity();
                // Reads the whole body into memory, decoding with the charset named in its content
                // type.
                String entityContent = (entity == null) ? null : EntityUtils.toString(entity);
                // Checked after reading so the exception carries the body text; e.g. a 301 throws
                // too, since execute does not follow redirects.
                if (responseCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    throw new BraberaServerErrorException(statusLine, entityContent);
                }
                // StringUtils.length gives 0 for a null body.
                int contentLen = StringUtils.length(entityContent);
                if (log.isTraceEnabled()) {
                    // Trace output shows at most the first 1024 characters, with newlines turned
                    // into spaces so each response stays on one log line.
                    String trimContent = StringUtils.replaceChars(StringUtils.substring(entityContent, 0, 1024), '\n', ' ');
                    log.trace("<< ({}) [{}] {}", request.getURI(), contentLen, trimContent);
                } else {
                    log.debug("<< ({}) [{}]", request.getURI(), contentLen);
                }
                // Gson returns null for a null or empty string; a body that does not match clazz
                // throws the unchecked JsonSyntaxException.
                return GsonHolder.getGson().fromJson(entityContent, clazz);
            }
        }.handleResponse(execute(request));

    }

    /**
     * Unlike executeAs, a successful body is never buffered: the handler reads it as a stream, and
     * both streams are closed afterwards even if the handler throws.
     */
    public void executeStreaming(HttpUriRequest request,
                                 final BaseGsonStreamingResponseHandler responseHandler) throws ClientProtocolException, IOException, RemoteException, OperationApplicationException {

        HttpResponse response = execute(request);
        StatusLine statusLine = response.getStatusLine();

        final int responseCode = statusLine.getStatusCode();

        if (responseCode != HttpStatus.SC_OK) {
            log.debug("<< ({}) {}", request.getURI(), response.getStatusLine());
        }

        HttpEntity entity = response.getEntity();
        if (responseCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
            // The body is read fully only on error, so it can go into the exception.
            String entityContent = (entity == null) ? null : EntityUtils.toString(entity);
            throw new BraberaServerErrorException(statusLine, entityContent);
        }

        InputStream is = null;
        InputStreamReader in = null;
        try {
            is = entity.getContent();

            // Only the first Content-Encoding header is checked, and the gzip match ignores case.
            Header contentEncoding = response.getFirstHeader(HTTP.CONTENT_ENCODING);
            if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
                in = new InputStreamReader(new GZIPInputStream(is));
            } else {
                in = new InputStreamReader(is, HTTP.UTF_8);
            }

            // The handler must finish reading before returning, because the finally block closes
            // the reader right after.
            responseHandler.handleStreamingResponse(in);
        } finally {
            // The reader is closed before the raw stream. closeQuietly ignores nulls and close
            // failures, so closing never replaces an exception thrown in the try block.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(is);
        }
    }
}
