/*
 * Retrofit interface in which each method is a POST whose body is the AuthTokenRequest, serialised
 * by Gson. The RxJava2 adapter turns each call into an Observable that sends its request only when
 * subscribed, then emits the parsed response or an error. Instances come from create, which fixes
 * the converter and the call adapter.
 */
package app.api

import com.gallaza.gallazaSdk.identificationresults.data.models.AutoIdentificationResponse
import com.gallaza.idenfysdk.core.networking.models.requestBodies.AuthTokenRequest
import com.gallaza.idenfysdk.core.networking.models.responseBodies.PartnerInfo
import com.gallaza.idenfysdk.core.networking.models.responseBodies.URLResponse
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/** The identification server's API; every call names its session by the token in the body. */
interface ApiService {

    @POST("api/v2/session/start")
    fun startSessionObservable(@Body authTokenRequest: AuthTokenRequest): Observable<Unit>

    @POST("api/v2/partner-info")
    fun getPartnerInfo(@Body authTokenRequest: AuthTokenRequest): Observable<PartnerInfo>

    @POST("api/v2/redirect-url")
    fun getRedirectUrl(@Body authTokenRequest: AuthTokenRequest): Observable<URLResponse>

    @POST("api/v2/identification-results")
    fun getIdentificationResults(@Body authTokenRequest: AuthTokenRequest): Observable<AutoIdentificationResponse>

    /**
     * Relative paths such as "api/v2/partner-info" are appended to the base URL's path; Retrofit's
     * baseUrl throws IllegalArgumentException when that path does not end in "/".
     */
    companion object {
        /** [baseUrl] must end with "/". */
        fun create(baseUrl: String): ApiService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
