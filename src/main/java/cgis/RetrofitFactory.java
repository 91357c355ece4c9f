/*
 * Builds Retrofit service proxies for a base URL, with Gson converting the bodies. The
 * two-argument overload passes a null client, which makes the three-argument one fall back to a
 * new OkHttp client with 30-second read and connect timeouts.
 */
package cgis;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitFactory {

    public static <T> T createRetrofit(String baseUrl, Class<T> serviceClass) {
        return createRetrofit(baseUrl, serviceClass, null);
    }

    public static <T> T createRetrofit(String baseUrl, Class<T> serviceClass, OkHttpClient client) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client == null ? defineOkHttpClient() : client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Each call builds a new Retrofit instance just for this service interface.
        return retrofit.create(serviceClass);
    }

    private static OkHttpClient defineOkHttpClient() {
        return new OkHttpClient()
                .newBuilder()
                .readTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
