package cn.lormerel.ares.framework.contact.netcallback;

import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Response;

/**
 * An OkHttpUtils callback that reads the JSON reply into an object of {@link #getBeanClass()}.
 */
public abstract class EntityCallback<T> extends Callback<T> {

    /**
     * The class the JSON reply is read into.
     */
    public abstract Class getBeanClass();

    @Override
    @SuppressWarnings("unchecked")
    public T parseNetworkResponse(Response response, int id) throws Exception {
        String body = response.body().string();
        return (T) new Gson().fromJson(body, getBeanClass());
    }
}
