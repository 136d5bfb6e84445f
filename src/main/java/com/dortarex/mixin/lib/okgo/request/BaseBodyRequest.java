/*
 * Builds the body of requests that carry their params in the payload. generateRequestBody reads
 * the inherited params and chooses the encoding by whether any file is present. It therefore has
 * to run after all params are set, which is when getCall builds the request.
 */
package com.dortarex.mixin.lib.okgo.request;

import java.io.File;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * A request that sends its params as the body: form-encoded, or multipart when a file is among
 * them.
 */
public abstract class BaseBodyRequest<R extends BaseBodyRequest> extends BaseRequest<R> {

    public BaseBodyRequest(String url) {
        super(url);
    }

    protected RequestBody generateRequestBody() {
        Map<String, List<File>> fileParams = params.getFileParams();
        // With no files, every text value, repeats included, becomes a url-encoded form field.
        if (fileParams.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, List<String>> entry : params.getUrlParams().entrySet()) {
                for (String value : entry.getValue()) {
                    form.add(entry.getKey(), value);
                }
            }
            return form.build();
        }
        // Text fields are added before file parts in the multipart body.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, List<String>> entry : params.getUrlParams().entrySet()) {
            for (String value : entry.getValue()) {
                multipart.addFormDataPart(entry.getKey(), value);
            }
        }
        for (Map.Entry<String, List<File>> entry : fileParams.entrySet()) {
            for (File file : entry.getValue()) {
                // The content type is guessed from the file name's extension, and an unknown
                // extension falls back to a generic binary type.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                multipart.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(mediaType, file));
            }
        }
        return multipart.build();
    }
}
