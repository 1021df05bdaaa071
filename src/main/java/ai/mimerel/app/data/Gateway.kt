/*
 * Declares the gateway's REST calls as Retrofit suspend functions, bound in Api.init to the stored
 * base URL. Each call returns the decoded JSON reply, and for a non-2xx response the suspend call
 * throws instead of returning. Multipart calls send text fields as named RequestBody parts and
 * files as MultipartBody.Part. Every farm action except diary reads and favouriting answers with a
 * full FarmState.
 */
package ai.mimerel.app.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/** 网关 REST 接口（路径都在 api/ 下）。出错时回 4xx 与 {"detail": "…"}。 */
interface Gateway {
    @GET("api/characters") suspend fun characters(@Query("device_id") deviceId: String): List<Character>
    /**
     * {id} is placed into the path, URL-encoded by Retrofit.
     */
    @GET("api/characters/{id}") suspend fun character(@Path("id") id: String): Character
    @Multipart @POST("api/characters") suspend fun createCharacter(
        @Part image: MultipartBody.Part,
        @Part("name") name: RequestBody,
        @Part("gender") gender: RequestBody,
        @Part("voice_id") voiceId: RequestBody,
        @Part("persona") persona: RequestBody,
        @Part("device_id") deviceId: RequestBody,
    ): Character

    @POST("api/auth/bind") suspend fun bindAccount(@Body body: AuthBind): AuthBindReply
    /**
     * No reply body is decoded; only success or the thrown error matters.
     */
    @POST("api/auth/logout") suspend fun logoutDevice(@Body body: LogoutBody)
    @POST("api/trial/register") suspend fun registerTrial(@Body body: TrialRegisterBody): TrialReply
    @GET("api/profile") suspend fun profile(@Query("device_id") deviceId: String): UserProfile
    @POST("api/profile") suspend fun saveProfile(@Body body: UserProfile): UserProfile
    @Multipart @POST("api/profile/avatar") suspend fun uploadAvatar(
        @Part("device_id") deviceId: RequestBody, @Part file: MultipartBody.Part): AvatarReply
    /**
     * The default reads Api.deviceId at each call, so it is valid only after Api.init. getFans
     * uses the same default and reply type.
     */
    @GET("api/follows") suspend fun getFollows(@Query("device_id") deviceId: String = Api.deviceId): FollowsReply
    @POST("api/follows") suspend fun saveFollows(@Body body: FollowsBody): FollowsReply
    // 粉丝：关注了我的角色的其他用户
    @GET("api/fans") suspend fun getFans(@Query("device_id") deviceId: String = Api.deviceId): FollowsReply
    @POST("api/account/password") suspend fun changePassword(@Body body: ChangePasswordBody): ChangePasswordReply
    @POST("api/account/email/request") suspend fun emailChangeRequest(@Body body: EmailChangeRequestBody)
    @POST("api/account/email/confirm") suspend fun emailChangeConfirm(@Body body: EmailChangeConfirmBody): AuthBindReply

    @POST("api/invite/me") suspend fun inviteMe(@Body body: InviteMeBody): InviteInfo
    @POST("api/shells/consume") suspend fun consumeShells(@Body body: ShellConsumeBody): ShellConsumeReply
    @POST("api/shells/transfer") suspend fun transferShells(@Body body: ShellsTransferBody): ShellsTransferReply
    // 贝壳明细；kind 为 order（订单）或 earning（收益）时只取那一类
    @GET("api/shells/ledger") suspend fun shellLedger(@Query("id_token") token: String, @Query("device_id") deviceId: String,
                                                      @Query("kind") kind: String = ""): List<ShellLedgerItem>

    @GET("api/voices") suspend fun voices(): List<Voice>
    @GET("api/app/latest") suspend fun appLatest(): AppVersionInfo
    @POST("api/care") suspend fun care(@Body body: CareBody): CareReply
    @GET("api/intimacy") suspend fun intimacy(@Query("character_id") characterId: String, @Query("id_token") token: String): IntimacyInfo

    @GET("api/posts") suspend fun posts(): List<Post>
    /**
     * createPost and createPostWithImage post to the same path and differ only in the extra image
     * part.
     */
    @Multipart @POST("api/posts") suspend fun createPost(
        @Part("author") author: RequestBody, @Part("content") content: RequestBody): Post
    @Multipart @POST("api/posts") suspend fun createPostWithImage(
        @Part("author") author: RequestBody, @Part("content") content: RequestBody, @Part image: MultipartBody.Part): Post
    /**
     * Like and comment both answer with the updated Post, so the caller can replace the one it
     * shows.
     */
    @POST("api/posts/{id}/like") suspend fun likePost(@Path("id") id: String): Post
    @POST("api/posts/{id}/comments") suspend fun commentPost(@Path("id") id: String, @Body body: CommentBody): Post

    /**
     * Retrofit skips a null part, so a task can be requested with no image.
     */
    @Multipart @POST("api/video/generate") suspend fun videoGenerate(
        @Part("character_id") characterId: RequestBody, @Part("prompt") prompt: RequestBody, @Part image: MultipartBody.Part?): VideoTask
    /**
     * One request reads a task's current state by its id.
     */
    @GET("api/video/status/{id}") suspend fun videoStatus(@Path("id") taskId: String): VideoTask

    /**
     * Farm actions return the whole FarmState, so a caller can swap in the reply rather than patch
     * its copy.
     */
    @POST("api/farm/buy_seed") suspend fun farmBuySeed(@Body body: FarmBuySeedBody): FarmState
    @POST("api/farm/chop") suspend fun farmChop(@Body body: FarmChopBody): FarmState
    /**
     * water_all and fertilize_all reuse FarmChopBody as their request body.
     */
    @POST("api/farm/water_all") suspend fun farmWaterAll(@Body body: FarmChopBody): FarmState
    @POST("api/farm/fertilize_all") suspend fun farmFertilizeAll(@Body body: FarmChopBody): FarmState
    @POST("api/farm/plant") suspend fun farmPlant(@Body body: FarmPlantBody): FarmState
    @POST("api/farm/water") suspend fun farmWater(@Body body: FarmPlotBody): FarmState
    @POST("api/farm/fertilize") suspend fun farmFertilize(@Body body: FarmPlotBody): FarmState
    @POST("api/farm/harvest") suspend fun farmHarvest(@Body body: FarmPlotBody): FarmState
    @POST("api/farm/sell") suspend fun farmSell(@Body body: FarmSellBody): FarmState
    @POST("api/farm/exchange_shells") suspend fun farmExchangeShells(@Body body: FarmExchangeShellsBody): FarmState
    @POST("api/farm/task_claim") suspend fun farmTaskClaim(@Body body: FarmTaskBody): FarmState
    @POST("api/farm/keeper") suspend fun farmKeeper(@Body body: FarmKeeperBody): FarmState
    @POST("api/farm/event_choose") suspend fun farmEventChoose(@Body body: FarmEventChooseBody): FarmState
    /**
     * page picks one FarmDiaryPage of entries.
     */
    @GET("api/farm/diary") suspend fun farmDiaryList(@Query("id_token") token: String, @Query("page") page: Int): FarmDiaryPage

    @GET("api/farm/state") suspend fun farmState(@Query("id_token") token: String): FarmState
    @POST("api/farm/diary") suspend fun farmDiaryWrite(@Body body: FarmDiaryWriteBody): FarmState
    /**
     * Favouriting answers with FarmOk, not with a FarmState.
     */
    @POST("api/farm/diary_fav") suspend fun farmDiaryFav(@Body body: FarmDiaryFavBody): FarmOk
    @POST("api/farm/decor_place") suspend fun farmDecorPlace(@Body body: FarmDecorPlaceBody): FarmState
    @POST("api/farm/decor_exchange") suspend fun farmDecorExchange(@Body body: FarmExchangeBody): FarmState
}
