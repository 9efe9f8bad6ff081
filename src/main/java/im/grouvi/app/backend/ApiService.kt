package im.grouvi.app.backend

import im.grouvi.app.entity.ChannelMembership
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.modules.settings.manageCategories.ManageCategoriesModule
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.BannedGroupMember
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.JoinRequest
import im.grouvi.app.entity.Report
import im.grouvi.app.entity.DirectChannel
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.ExploreCounters
import im.grouvi.app.entity.JoinedGroup
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.User
import im.grouvi.app.modules.settings.showReports.ReportedItem
import im.grouvi.app.entity.Device
import im.grouvi.app.entity.SimilarApp
import im.grouvi.app.entity.payment.BasePaymentAccount
import im.grouvi.app.entity.post.Article
import im.grouvi.app.entity.WebImage
import io.reactivex.Completable
import io.reactivex.Flowable
import retrofit2.http.Body
import retrofit2.http.DELETE
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Observable

/** The API server's endpoints. */
interface ApiService {
    /** {provider, auth_by, device, user or skip_create_user}; see LoginHelper.getLoginObservable. */
    @POST("login")
    fun login(@Body params: HashMap<String, Any>): Observable<LoginResponse>

    @POST("logout")
    fun logout(): Observable<Void>

    @GET("sync_data")
    fun syncData(): Observable<SyncDataResponse>

    /** Has the server send a login code to this phone number. */
    @FormUrlEncoded @POST("codes/phone")
    fun sendPhoneCode(@Field("phone_code") phoneCode: String, @Field("phone_number") phoneNumber: String): Observable<Void>

    /** Has the server send a login code to this email address. */
    @FormUrlEncoded @POST("codes/email")
    fun sendEmailCode(@Field("email") email: String): Observable<Void>

    @FormUrlEncoded @POST("devices/push_token")
    fun sendPushToken(@Field("device_uid") deviceUid: String, @Field("token") token: String, @Field("type") type: String?): Observable<Void>

    @FormUrlEncoded @POST("inviter")
    fun sendInviterId(@Field("inviter_id") id: Long): Observable<Void>

    // Profile
    @GET("users/{id}")
    fun getUser(@Path("id") id: Long): Observable<User>

    /** The groups the user is in, oldest membership first; page counts from 1. */
    @GET("users/{id}/groups")
    fun getUserGroups(@Path("id") id: Long, @Query("page") page: Int, @Query("limit") limit: Int): Observable<List<JoinedGroup>>

    @FormUrlEncoded @POST("users/{id}/report")
    fun reportUser(@Path("id") id: Long, @Field("reason") reason: String): Observable<Void>

    /** The session user's direct chat with this user, created if there is none yet. */
    @FormUrlEncoded @POST("directs")
    fun getDirectChannel(@Field("user_id") userId: Long): Observable<DirectChannel>

    /** The app's users, {limit} a page from page 1, filtered by name when the query is not empty (app owner and admins only). */
    @GET("app/users")
    fun getAppUsers(@Query("page") page: Int, @Query("limit") limit: Int, @Query("query") query: String): Flowable<List<User>>

    /** Makes the user an app admin (app owner only). */
    @POST("app/admins/{id}")
    fun adminizeAppUser(@Path("id") userId: Long): Completable

    /** Makes the app admin a plain member again (app owner only). */
    @DELETE("app/admins/{id}")
    fun memberizeAppUser(@Path("id") userId: Long): Completable

    // App administration (app owner and admins only): users' block and verified marks, the mandatory
    // group, reported users and groups, article authors, unregistered users, app contacts.
    @POST("app/users/{id}/verify")
    fun verifyAppUser(@Path("id") userId: Long): Completable

    @DELETE("app/users/{id}/verify")
    fun unverifyAppUser(@Path("id") userId: Long): Completable

    @POST("app/users/{id}/block")
    fun blockAppUser(@Path("id") userId: Long): Completable

    @DELETE("app/users/{id}/block")
    fun unblockAppUser(@Path("id") userId: Long): Completable

    /** The users an app admin blocked, {limit} a page from page 1. */
    @GET("app/users/blocked")
    fun getBlockedAppUsers(@Query("page") page: Int, @Query("limit") limit: Int): Flowable<List<User>>

    /** {privacy, name}: a mandatory group holds every user of the app. */
    @POST("groups")
    fun createGroup(@Body params: HashMap<String, Any>): Observable<ChannelMembership>

    @DELETE("groups/{id}")
    fun deleteGroup(@Path("id") id: Long?): Observable<Void>

    /** "users" or "groups" with reports on them, each with its reports, most reported first. */
    @GET("app/reported_{kind}")
    fun getReportedItems(@Path("kind") kind: String): Observable<List<ReportedItem>>

    @GET("app/article_authors")
    fun getArticleAuthors(@Query("page") page: Int, @Query("limit") limit: Int): Flowable<List<User>>

    @GET("app/unregistered_users")
    fun unregisteredUsers(@Query("page") page: Int, @Query("limit") limit: Int): Observable<List<User>>

    @GET("app/unregistered_users")
    fun searchUnregisteredUsers(@Query("query") query: String?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<List<User>>

    /** {full_name, description, contact_phone}; the user made, or with an id the user changed. */
    @POST("app/unregistered_users")
    fun createUnregisteredUser(@Body params: HashMap<String, String>): Observable<User>

    @PUT("app/unregistered_users/{id}")
    fun updateUnregisteredUser(@Path("id") id: Long, @Body params: HashMap<String, String>): Observable<User>

    /** The ids of the users in the app's contacts. */
    @GET("app/contacts")
    fun getAppContactIds(): Observable<List<Long>>

    @POST("app/contacts/{id}")
    fun addAppContact(@Path("id") userId: Long): Observable<Void>

    @DELETE("app/contacts/{id}")
    fun removeAppContact(@Path("id") userId: Long): Observable<Void>

    // Settings
    /** The session user's devices, in the order they first logged in. */
    @GET("devices")
    fun getDevices(): Observable<List<Device>>

    /** Marks the session user's devices as seen (new devices count 0); returns the user. */
    @POST("devices/seen")
    fun markDevicesSeen(): Observable<User>

    @GET("merchant_accounts")
    fun getMerchantAccounts(): Observable<List<BasePaymentAccount>>

    /** The platform's apps other than this one. */
    @GET("apps/{id}/similar")
    fun getSimilarApps(@Path("id") appId: Long): Observable<List<SimilarApp>>
    // Posts
    /** The Posts tab's posts, newest first, {limit} a page from page 1. */
    @GET("posts")
    fun getPosts(@Query("page") page: Int, @Query("limit") limit: Int): Observable<List<Post>>

    @GET("posts/serial/{serial}")
    fun getPostBySerial(@Path("serial") serial: Long): Observable<Post>

    @GET("articles/{id}")
    fun getArticle(@Path("id") id: Long): Observable<Article>

    @POST("messages/{id}/like")
    fun likeMessage(@Path("id") id: Long): Observable<Void>

    @DELETE("messages/{id}/like")
    fun unlikeMessage(@Path("id") id: Long): Observable<Void>

    @POST("messages/{id}/dislike")
    fun dislikeMessage(@Path("id") id: Long): Observable<Void>

    @DELETE("messages/{id}/dislike")
    fun undislikeMessage(@Path("id") id: Long): Observable<Void>

    /** Saves the post to the session user's saves. */
    @POST("messages/{id}/bookmark")
    fun bookmark(@Path("id") id: Long): Observable<Void>

    /** The group chat where the post is discussed. */
    @GET("messages/{id}/comments_channel")
    fun commentsChannel(@Path("id") id: Long): Observable<Channel>

    @POST("messages/{id}/viewed")
    fun markMessageAsViewed(@Path("id") id: Long): Observable<Void>

    // Chat list item menu: the session user's membership of a channel
    @POST("channels/{id}/mute")
    fun muteChannel(@Path("id") id: Long): Observable<Void>

    @DELETE("channels/{id}/mute")
    fun unmuteChannel(@Path("id") id: Long): Observable<Void>

    @POST("channels/{id}/pin")
    fun pinChannel(@Path("id") id: Long): Observable<Void>

    @DELETE("channels/{id}/pin")
    fun unpinChannel(@Path("id") id: Long): Observable<Void>

    /** Leaves the group, or deletes the direct chat for the session user. */
    @DELETE("channels/{id}/membership")
    fun leaveChannel(@Path("id") id: Long): Observable<Void>
    // Chat messages
    /** A chat's messages in serial order: the {limit} newest, the last {limit} before a serial, or the first {limit} after one. */
    @GET("channels/{id}/messages")
    fun getMessages(@Path("id") channelId: Long, @Query("before") before: Long?, @Query("after") after: Long?, @Query("limit") limit: Int): Observable<List<Message>>

    /** Sends a text message to the chat; the server answers with the message it stored. */
    @FormUrlEncoded @POST("channels/{id}/messages")
    fun sendMessage(@Path("id") channelId: Long, @Field("text") text: String): Observable<Message>

    // Explore and find people, invite friends
    /** How many users are recommended ("defined") and how many joined after the session user ("new"). */
    @GET("explore/users/counts")
    fun getExploreUserCounts(): Observable<ExploreCounters>

    @GET("explore/users/recommended")
    fun getRecommendedUsers(): Observable<List<User>>

    /** The app's users, newest first, {limit} a page from page 1. */
    @GET("explore/users/new")
    fun getUsers(@Query("page") page: Int, @Query("limit") limit: Int): io.reactivex.Observable<List<User>>

    /** The app's users whose name holds the query, {limit} a page from page 1. */
    @GET("explore/users/search")
    fun searchAppUsers(@Query("query") query: String, @Query("page") page: Int, @Query("limit") limit: Int): io.reactivex.Observable<List<User>>

    /** {phones}: the app's users whose phone number is one of these. */
    @POST("contacts/match")
    fun matchContacts(@Body params: HashMap<String, Any>): Observable<List<User>>

    // Search messages, group info and group management (the group's owner and admins only, but the members list)
    /** The chat's messages holding the query and an attachment of one of the filters' kinds, newest (sortBy "likes_count": most liked) first, {limit} a page from page 1. */
    @GET("channels/{id}/messages/search")
    fun searchChannelMessages(@Path("id") channelId: Long, @Query("query") query: String?, @Query("filters") filters: List<String>?,
                              @Query("sort_by") sortBy: String?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<List<ContentMessage>>

    /** The group's members, owner and admins first, filtered by name when the query is not empty, {limit} a page from page 1. */
    @GET("channels/{id}/members")
    fun getGroupMembers(@Path("id") channelId: Long, @Query("query") query: String?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<List<GroupMember>>

    @POST("channels/{id}/admins/{user_id}")
    fun addGroupAdmin(@Path("id") channelId: Long, @Path("user_id") userId: Long): Observable<GroupMember>

    @DELETE("channels/{id}/admins/{user_id}")
    fun removeGroupAdmin(@Path("id") channelId: Long, @Path("user_id") userId: Long): Observable<GroupMember>

    @GET("channels/{id}/join_requests")
    fun getJoinRequests(@Path("id") channelId: Long): Observable<List<JoinRequest>>

    /** Accepting makes the user a member; either way the request is gone. */
    @POST("channels/{id}/join_requests/{user_id}")
    fun acceptJoinRequest(@Path("id") channelId: Long, @Path("user_id") userId: Long): Observable<Void>

    @DELETE("channels/{id}/join_requests/{user_id}")
    fun rejectJoinRequest(@Path("id") channelId: Long, @Path("user_id") userId: Long): Observable<Void>

    @GET("channels/{id}/banned_members")
    fun getBannedMembers(@Path("id") channelId: Long, @Query("page") page: Int, @Query("limit") limit: Int): Observable<List<BannedGroupMember>>

    @DELETE("channels/{id}/banned_members/{user_id}")
    fun unbanMember(@Path("id") channelId: Long, @Path("user_id") userId: Long): Observable<Void>

    /** The reports on the group's members. */
    @GET("channels/{id}/reports")
    fun getGroupReports(@Path("id") channelId: Long): Observable<List<Report>>

    // App administration: post categories; explore and find groups
    /** The categories of the app's posts (app owner and admins only). */
    @GET("app/categories")
    fun getCategories(): Observable<List<ManageCategoriesModule.Category>>

    /** How many public groups each explore list holds: "recommended", "new" (made since the session user joined), "popular". */
    @GET("explore/groups/counts")
    fun getExploreGroupCounts(): Observable<Map<String, Int>>

    /** Public groups: "recommended", "new" (newest first), "popular" (most members first) or "search" (name holds the query); {limit} a page from page 1. */
    @GET("explore/groups/{kind}")
    fun exploreGroups(@Path("kind") kind: String, @Query("query") query: String?, @Query("page") page: Int, @Query("limit") limit: Int): Observable<List<GroupChannel>>

    // Share a group, forward a post
    /** One message carrying the group {group_id}, or the post {post_id} as an article, in each of the session user's chats {channel_ids}. */
    @POST("messages/share")
    fun shareToChannels(@Body params: HashMap<String, Any>): Observable<Void>
    // Attach and send media; edit my profile and picture
    /** Stores the file under this name (one not taken yet); it is then served at files/{name}. */
    @PUT("uploads/{name}")
    fun uploadFile(@Path("name") name: String, @Body body: RequestBody): Observable<UploadedFile>

    /** {text, attachments}: sends a message with uploaded photos and videos to the chat; the server answers with the message it stored. */
    @POST("channels/{id}/media_messages")
    fun sendMediaMessage(@Path("id") channelId: Long, @Body params: HashMap<String, Any>): Observable<Message>

    /** Pictures on the web that match the query. */
    @GET("images/search")
    fun searchImages(@Query("query") query: String): Observable<List<WebImage>>

    /** {full_name, avatar}: changes the session user's name or picture (an empty avatar removes it); returns the user. */
    @FormUrlEncoded @PUT("profile")
    fun updateProfile(@FieldMap params: Map<String, String>): Observable<User>
}
