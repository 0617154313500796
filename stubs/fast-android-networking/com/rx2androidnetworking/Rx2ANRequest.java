// Stand-in for the Fast Android Networking library, RxJava 2 part (not served by any registry): one HTTP request run
// through OkHttp, answered as a callback on the main looper or as an Observable.
package com.rx2androidnetworking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class Rx2ANRequest {
    private final RequestBuilder<?> spec;
    private UploadProgressListener uploadListener;

    Rx2ANRequest(RequestBuilder<?> spec) {
        this.spec = spec;
    }

    public Rx2ANRequest setUploadProgressListener(UploadProgressListener listener) {
        uploadListener = listener;
        return this;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        Call call;
        try {
            call = newCall();
        } catch (RuntimeException e) {
            deliver(listener, null, new ANError(0, null, e));
            return;
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(listener, null, new ANError(0, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    deliver(listener, toJSON(response), null);
                } catch (ANError e) {
                    deliver(listener, null, e);
                }
            }
        });
    }

    /** Runs the request on the subscribing thread; emits the answer once, or fails with an ANError. */
    public Observable<JSONObject> getJSONObjectObservable() {
        return Observable.fromCallable(() -> toJSON(execute()));
    }

    public Observable<Bitmap> getBitmapObservable() {
        return Observable.fromCallable(() -> {
            Response response = execute();
            try (ResponseBody body = response.body()) {
                byte[] bytes = body == null ? new byte[0] : body.bytes();
                Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                if (bitmap == null) {
                    throw new ANError(response.code(), new String(bytes, StandardCharsets.UTF_8), null);
                }
                return bitmap;
            } catch (IOException e) {
                throw new ANError(response.code(), null, e);
            }
        });
    }

    private Call newCall() {
        HttpUrl parsed = HttpUrl.parse(spec.url);
        if (parsed == null) throw new IllegalArgumentException("Bad URL: " + spec.url);
        HttpUrl.Builder url = parsed.newBuilder();
        for (String[] q : spec.queries) url.addQueryParameter(q[0], q[1]);
        Request.Builder request = new Request.Builder().url(url.build());
        for (String[] h : spec.headers) request.addHeader(h[0], h[1]);
        RequestBody body = spec.body();
        if (body != null && uploadListener != null) body = new CountingBody(body, uploadListener);
        OkHttpClient client = spec.client != null ? spec.client : AndroidNetworking.getClient();
        return client.newCall(request.method(spec.method, body).build());
    }

    private Response execute() throws ANError {
        try {
            return newCall().execute();
        } catch (IOException | RuntimeException e) {
            throw new ANError(0, null, e);
        }
    }

    private static JSONObject toJSON(Response response) throws ANError {
        try (ResponseBody body = response.body()) {
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful()) throw new ANError(response.code(), text, null);
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new ANError(response.code(), text, e);
            }
        } catch (IOException e) {
            throw new ANError(response.code(), null, e);
        }
    }

    private static void deliver(final JSONObjectRequestListener listener, final JSONObject json, final ANError error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) listener.onResponse(json);
            else listener.onError(error);
        });
    }

    /** Reports the bytes of the body written so far, on the main looper. */
    private static class CountingBody extends RequestBody {
        private final RequestBody body;
        private final UploadProgressListener listener;

        CountingBody(RequestBody body, UploadProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            final Handler main = new Handler(Looper.getMainLooper());
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final long now = written;
                    main.post(() -> listener.onProgress(now, total));
                }
            });
            body.writeTo(counting);
            counting.flush();
        }
    }

    public abstract static class RequestBuilder<B extends RequestBuilder<B>> {
        final String method;
        final String url;
        final List<String[]> queries = new ArrayList<>();
        final List<String[]> headers = new ArrayList<>();
        OkHttpClient client;

        RequestBuilder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @SuppressWarnings("unchecked")
        B self() {
            return (B) this;
        }

        public B addHeaders(String name, String value) {
            headers.add(new String[]{name, value == null ? "" : value});
            return self();
        }

        public B addQueryParameter(String name, String value) {
            queries.add(new String[]{name, value});
            return self();
        }

        public B setOkHttpClient(OkHttpClient okHttpClient) {
            client = okHttpClient;
            return self();
        }

        RequestBody body() {
            return null;
        }

        public Rx2ANRequest build() {
            return new Rx2ANRequest(this);
        }
    }

    public static class GetRequestBuilder extends RequestBuilder<GetRequestBuilder> {
        GetRequestBuilder(String url) {
            super("GET", url);
        }
    }

    /** Form-encoded body; with no parameters an empty form is sent. */
    public static class PostRequestBuilder extends RequestBuilder<PostRequestBuilder> {
        private final List<String[]> fields = new ArrayList<>();

        PostRequestBuilder(String url) {
            super("POST", url);
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            fields.add(new String[]{key, value == null ? "" : value});
            return this;
        }

        public PostRequestBuilder addBodyParameter(Map<String, String> params) {
            for (Map.Entry<String, String> e : params.entrySet()) addBodyParameter(e.getKey(), e.getValue());
            return this;
        }

        @Override
        RequestBody body() {
            FormBody.Builder form = new FormBody.Builder();
            for (String[] f : fields) form.add(f[0], f[1]);
            return form.build();
        }
    }

    public static class MultiPartBuilder extends RequestBuilder<MultiPartBuilder> {
        private final MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);

        MultiPartBuilder(String url) {
            super("POST", url);
        }

        public MultiPartBuilder addMultipartParameter(Map<String, String> params) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                parts.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            return this;
        }

        public MultiPartBuilder addMultipartFileList(String key, List<File> files) {
            for (File file : files) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                parts.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            }
            return this;
        }

        @Override
        RequestBody body() {
            return parts.build();
        }
    }
}
