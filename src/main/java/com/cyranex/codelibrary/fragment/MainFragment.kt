/*
 * Shows a list of codes read from a Firebase Realtime Database node, puts native ads into that
 * list, and gates copy, coupon-input and event-link actions behind a confirmation dialog tied to a
 * rewarded ad. onCreateView builds the binding by hand, and onViewCreated then registers a package
 * receiver, attaches the properties listener and loads saved ad state from SharedPreferences. It
 * also wires the adapter callbacks. Assigning isLoadedProperties runs an observer that may show a
 * promotion dialog, reattaches the codes listener and starts native ad loading. adProperties is
 * shared state, persisted as JSON through copyEditor, and actionTag changes how the reward checks
 * decide.
 */
package com.cyranex.codelibrary.fragment

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.drawable.toDrawable
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings

import callback.CodesListener
import callback.CopyAdConfirmListener
import callback.CopyClickCallback
import callback.CouponInputCallback
import callback.EventLinkCallback
import callback.FeedAdListener
import callback.FeedListener
import callback.ItemBindCallback
import callback.ItemClickCallback
import callback.PackageReceiver

import com.cyranex.codelibrary.AppOpenManager
import com.cyranex.codelibrary.CodeListAdapter
import com.cyranex.codelibrary.HeaderTopView
import com.cyranex.codelibrary.HeaderView
import com.cyranex.codelibrary.R
import com.cyranex.codelibrary.domain.Account
import com.cyranex.codelibrary.domain.AdProperties
import com.cyranex.codelibrary.domain.AppProperties
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.resources.MaterialAttributes
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import databinding.FragmentMainBinding

import event.PropertiesListener

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import listener.CouponInputClickListener

import task.DevTopicListener
import task.TokenListener

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.properties.Delegates

/**
 * Acts as its own AppBarLayout offset listener, registered in onViewCreated, so that it can switch
 * the toolbar title and background as the app bar collapses and expands.
 */
class MainFragment : Fragment(), AppBarLayout.OnOffsetChangedListener {

    lateinit var binding: FragmentMainBinding

    private val logTag = MainFragment::class.java.simpleName

    /**
     * Kept apart from Fragment's own context and activity: set in onAttach and cleared in
     * onDetach, so both are null outside that window, and every use goes through a null check.
     */
    private var context: Context? = null
    private var activity: Activity? = null
    /**
     * Created and registered in onViewCreated and unregistered in onDestroyView, so it must not be
     * touched before the view exists.
     */
    lateinit var receiver: PackageReceiver
    /**
     * Set by the load callback in loadRewardedAd, and reset to null when a load fails.
     */
    var copyRewardedAd: RewardedAd? = null
    var nativeAdLoader: AdLoader? = null
    var progressDialog: Dialog? = null
    /**
     * Starts false. onOffsetChanged flips it only after applying a styling, so it is true after
     * the expanded styling was applied and false after the collapsed one.
     */
    private var isToolbarExpanded = false
    var selectedView: View? = null
    var contentView: View? = null
    /**
     * Writes to the "usedCode" preferences, where each copied code or opened event-link key is
     * stored as a boolean true.
     */
    lateinit var editor: SharedPreferences.Editor
    /**
     * Both point at the "adProperties" preferences file, which holds adProperties as one JSON
     * string under the key "adProperties".
     */
    lateinit var copyEditor: SharedPreferences.Editor
    lateinit var copyPreferences: SharedPreferences
    /**
     * Incremented on every resume and reset in onDestroyView. In the shown code it is only read
     * for logging in isCopyRewardDue.
     */
    private var resumeCount = 0
    /**
     * Set true when loadRewardedAd starts and back to false in both the failure and success
     * callbacks.
     */
    var isRewardLoading = false

    // firebase vars
    lateinit var codesRef: DatabaseReference
    lateinit var propertiesRef: DatabaseReference
    /**
     * At most one instance of each listener is registered on its reference: every place that adds
     * a listener first removes the stored one.
     */
    var codesListener: CodesListener? = null
    var propertiesListener: PropertiesListener? = null

    lateinit var giftCodeAdapter: CodeListAdapter
    /**
     * Replaced from the "account" preferences each time the coupon-input confirmation message is
     * built.
     */
    var accounts: List<Account> = ArrayList()
    /**
     * Each ad here is destroyed in onDestroy. refreshGiftCodes writes them into displayItems by
     * list position.
     */
    val nativeAds = arrayListOf<NativeAd>()
    /**
     * Read in step with nativeAds: entry i is the displayItems position for nativeAds[i]. While it
     * is null, refreshGiftCodes places no ads.
     */
    var adIndices: List<Int>? = null
    /**
     * Anonymous TypeToken subclasses keep the generic type arguments, which Gson needs in order to
     * build typed lists and objects from JSON.
     */
    val accountListType = object : TypeToken<List<Account>>() {}
    val mapListType = object : TypeToken<List<Map<String, String>>>() {}
    val adPropertiesType = object : TypeToken<AdProperties>() {}
    val gson: Gson = GsonBuilder().create()
    var appProperties = AppProperties()
    /**
     * Overwritten in onViewCreated with the JSON saved in copyPreferences, and saved back after
     * each change.
     */
    var adProperties = AdProperties()

    /**
     * Compared against "couponInput" in isCopyRewardValid and showCopyAdConfirm. That value
     * together with useInputFrequency turns the reward-window shortcut off.
     */
    var actionTag = ""
    var pendingTag: String = ""
    var pendingUrl: String = ""

    /**
     * Delegates.observable calls this block on every assignment, including assigning false or the
     * same value again. So the codes-listener reattach below runs each time, while the promotion
     * dialog and native ads need the new value to be true.
     */
    var isLoadedProperties by Delegates.observable(false) { _, _, newValue ->
        Log.d("loadCopyRewardedAd", "codeCopyReward valid: ${isCopyRewardValid}")

        Log.d(logTag, "isLoadedProperties changed")
        if (newValue && appProperties.showPromotion) {
            activity?.let { activity ->
                val title = appProperties.promotion.title
                // The stored body may contain a literal backslash followed by n, and this turns
                // that pair into a real line break, so "a\nb" typed as four characters shows as
                // two lines.
                val body = appProperties.promotion.body.replace("\\n", "\n")
                val action = appProperties.promotion.action
                val dialogView =
                    LayoutInflater.from(activity).inflate(R.layout.alert_dialog, null)
                // Drops the "title" extra from the hosting activity's intent whenever the
                // promotion dialog is shown.
                activity.intent.removeExtra("title")

                val builder = MaterialAlertDialogBuilder(activity)
                builder.setView(dialogView)
                val dialog = builder.create()
                // The second call replaces the transparent drawable set by the first, so the
                // window ends up with the promotion_dialog_bg background.
                dialog.window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
                dialog.window?.setBackgroundDrawableResource(R.drawable.promotion_dialog_bg)


                val titleTextView = dialogView.findViewById<TextView>(R.id.message_title)
                val contentTextView = dialogView.findViewById<TextView>(R.id.message_content)
                val closeButton = dialogView.findViewById<ImageButton>(R.id.close_button)

                titleTextView.text = title
                contentTextView.text = body
                closeButton.setOnClickListener { dialog.dismiss() }

                val actionCardView = dialogView.findViewById<CardView>(R.id.actionCard)
                val actionButton = dialogView.findViewById<Button>(R.id.actionButton)
                actionButton.text = "앱 더보기"

                // The card and the button inside it open the same action URL, so a tap on either
                // area acts the same way.
                actionCardView.setOnClickListener {
                    launchUrl(action, activity)
                }

                actionButton.setOnClickListener {
                    launchUrl(action, activity)
                }

                dialog.show()
            }
        }

        // Null only when the fragment is detached. When Settings returns null for the device ID,
        // the fixed fallback string is compared instead.
        val androidId = context?.let {
            // 기본값
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) ?: "18ebc8622c7b32de1"
        }

        // Feed loading is withheld only when this device ID is listed in expulsionUsers and
        // showFeedExpulsionUser is false. With an empty list, or with that flag true, codes load
        // as usual.
        val isFeedWithheld = androidId != null &&
                appProperties.expulsionUsers.isNotEmpty() &&
                appProperties.expulsionUsers.any { it == androidId } &&
                !appProperties.showFeedExpulsionUser

        if (!isFeedWithheld) {
            // load codes
            val newCodesListener = CodesListener(this)
            // Removing the old listener before adding the new one keeps a single CodesListener on
            // codesRef, so repeated assignments do not stack duplicate callbacks.
            codesListener?.also {
                codesRef.removeEventListener(it)
            }

            codesListener = newCodesListener
            codesRef.addValueEventListener(newCodesListener)
        }

        // native ad
        if (activity != null && newValue && appProperties.showFeedAd) {
            context?.let {
                val builder = AdLoader.Builder(it, getString(R.string.admob_native_ad))
                    .forNativeAd(FeedListener(this))
                    .withAdListener(FeedAdListener(this))

                val videoOptions = VideoOptions.Builder().build()
                val adOptions = NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .build()
                nativeAdLoader = builder.withNativeAdOptions(adOptions).build()
            }

            nativeAdLoader?.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * Unlike items, some positions of displayItems may be overwritten with NativeAd objects by
     * refreshGiftCodes.
     */
    lateinit var items: List<Any>  // 원본 리스트
    var displayItems: MutableList<Any> = ArrayList() // 화면용 리스트 (광고 포함)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
        // activity is set only when the attaching context is an Activity; otherwise it stays null,
        // and every activity-guarded block is skipped.
        if (context is Activity) {
            this.activity = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        activity = null
        this.context = null
    }

    override fun onPause() {
        super.onPause()
        // Cancels any progress dialog still showing, so it does not stay on screen while the
        // fragment is not in the foreground.
        dismissProgress()
    }

    override fun onResume() {
        super.onResume()
        resumeCount++
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * This unregisters the receiver registered in onViewCreated, and the codes and properties
     * listeners are detached along with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // 리시버 해제
        context?.unregisterReceiver(receiver)

        // Resetting here makes resumeCount count resumes for a single view lifetime.
        resumeCount = 0
        // remove listener
        codesListener?.also {
            codesRef.removeEventListener(it)
        }
        propertiesListener?.also {
            propertiesRef.removeEventListener(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Preloads a rewarded ad only when there is no active copy reward. isCopyRewardValid reads
        // adProperties at this point, before the saved values are loaded further down.
        if (!isCopyRewardValid) {
            loadRewardedAd()
        }

        // 리시버 초기화
        receiver = PackageReceiver()
        // PACKAGE_ADDED and PACKAGE_REMOVED broadcasts carry a package: data URI, so the filter
        // needs the "package" scheme, or it would match neither action.
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addDataScheme("package")
        }

        // 브로드캐스트 수신기 등록
        context?.registerReceiver(receiver, intentFilter)

        // The progress dialog stays up until dismissProgress runs, either from onPause or from a
        // later showProgress call.
        showProgress()
        view.findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(this)
        // Both references are node paths taken from string resources, so which data the fragment
        // reads depends on the build's resources.
        codesRef = Firebase.database.reference.child(getString(R.string.docCodes))
        propertiesRef = Firebase.database.reference.child(getString(R.string.properties_db_header))
        Log.d(logTag, "setupProperties")
        val valueEventListener = PropertiesListener(this)
        // Any earlier PropertiesListener is removed before the new one is added and stored, so
        // there is only one properties listener at a time.
        propertiesListener?.also {
            propertiesRef.removeEventListener(it)
        }
        propertiesRef.addValueEventListener(valueEventListener)
        propertiesListener = valueEventListener
        Log.d(logTag, "setupProperties complete")

        activity?.let {
            val sharedPreferences = it.getSharedPreferences("usedCode", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()

            copyPreferences = it.getSharedPreferences("adProperties", Context.MODE_PRIVATE)
            copyEditor = copyPreferences.edit()

            // When nothing is saved, "{}" is parsed, which gives an AdProperties with no saved
            // fields.
            val adPropertiesString = copyPreferences.getString("adProperties", "{}")
            adProperties = gson.fromJson<AdProperties>(adPropertiesString, adPropertiesType.type)

            // The adapter and its callbacks exist only when the fragment is attached to an
            // Activity. giftCodeAdapter is lateinit, so refreshGiftCodes needs this block to have
            // run.
            giftCodeAdapter = CodeListAdapter(it)
            giftCodeAdapter.onItemClick = ItemClickCallback(this)
            giftCodeAdapter.onCopyClick = CopyClickCallback(this)
            giftCodeAdapter.onEventLinkClick = EventLinkCallback(this)
            giftCodeAdapter.onCouponInputClick = CouponInputCallback(this)
            giftCodeAdapter.onItemBind = ItemBindCallback(this)

            binding.rvGiftCodeList.run {
                layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                adapter = giftCodeAdapter
            }
        }

        // 피드 새로고침
        binding.btnRefresh.setOnClickListener {
            binding.rvGiftCodeList.scrollToPosition(0)
            codesListener?.let { showProgress(); codesRef.removeEventListener(it); codesRef.addValueEventListener(it) }
        }

        binding.btnCouponInput.setOnClickListener(CouponInputClickListener(this))

        // The token fetch result and the topic subscription result are each handled by listeners
        // that take this fragment.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(TokenListener(this))

        Firebase.messaging.subscribeToTopic("newCode")
            .addOnCompleteListener(FeedListener(this))

        // Debug builds also subscribe to a separate development topic, chosen by the build_type
        // string resource.
        if (getString(R.string.build_type) == "debug") {
            Firebase.messaging.subscribeToTopic("newCode_dev")
                .addOnCompleteListener(DevTopicListener(this))
        }
    }

    /**
     * Blur applies whenever applyBlur is on and there is no valid reward. Otherwise it applies
     * only when this device ID is in blurUsers and there is no valid reward. For example, with
     * applyBlur false, the ID listed and a valid reward, the result is false.
     */
    fun shouldApplyBlur(): Boolean {
        if (appProperties.applyBlur && !isCopyRewardValid) {
            return true
        }

        val activity = activity ?: return false
        val androidId = Settings.Secure.getString(
            activity.applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        val blurUsers = appProperties.blurUsers
        Log.d("blurUsers", blurUsers.toString())
        if (blurUsers.isNullOrEmpty()) {
            return false
        }

        return blurUsers.any { androidId == it } && !isCopyRewardValid
    }

    /**
     * Runs onComplete at once when a reward is valid, or when rewarded ads are turned off.
     * Otherwise it shows a dialog and returns; onComplete then runs only through
     * CopyAdConfirmListener after the positive button. If the fragment is detached, onComplete
     * never runs.
     */
    fun showCopyAdConfirm(
        view: View,
        onComplete: () -> Unit
    ) {
        activity ?: return

        if (isCopyRewardValid) {
            Log.d("showCopyAdConfirm", "copyRewardFrequency")
        } else if (appProperties.showCopyRewardedAd) {
            activity?.let {
                Log.d("showCopyAdConfirm", "!!!! confirm")

                // Clears the saved reward count unless this is a coupon input under
                // useInputFrequency. With the count at 0, isCopyRewardValid returns false until
                // the count is raised again. Then the current frequency is copied in and saved.
                if (actionTag != "couponInput" || !appProperties.useInputFrequency) {
                    adProperties.codeCopyReward = 0
                }
                adProperties.copyRewardFrequency = appProperties.copyRewardFrequency

                copyEditor.putString("adProperties", gson.toJson(adProperties, adPropertiesType.type))
                copyEditor.apply()

                Log.d("showCopyAdConfirm", "show ad")

                val builder = MaterialAlertDialogBuilder(it)

                // The title is chosen by the tapped view's tag; any tag other than the three known
                // ones falls back to the copy title.
                val title = if (view.tag == "couponInput") {
                    activity?.run { getString(R.string.give_code) } ?: "쿠폰 등록"
                } else if (view.tag == "copy") {
                    activity?.run { getString(R.string.copy_essay) } ?: "쿠폰 복사"
                } else if (view.tag == "eventLink") {
                    activity?.run { getString(R.string.elink) } ?: "이벤트"
                } else {
                    activity?.run { getString(R.string.copy_essay) } ?: "쿠폰 복사"
                }
                builder.setTitle(title)

                val message: CharSequence = if (view.tag == "couponInput") {
                    SpannableStringBuilder().apply {
                        activity?.run {
                            // Account list JSON defaults to "[]", so with nothing saved the
                            // message shows a count of zero and lists no accounts.
                            val sharedPreferencesAccount = getSharedPreferences("account", Context.MODE_PRIVATE)
                            val accountListString =
                                sharedPreferencesAccount.getString("accountList", "[]")

                            accounts = gson.fromJson(accountListString, accountListType)

                            Log.d("showCopyAdConfirm", accounts.toString())

                            val topMsg: String = getString(R.string.auto_input_warning)
                            if (topMsg.isNotEmpty()) {
                                // The top warning is shown in black and followed by a blank line.
                                // It is left out when the resource string is empty.
                                val spn = SpannableString("$topMsg\n\n").apply {
                                    setSpan(
                                        ForegroundColorSpan(Color.BLACK),
                                        0,
                                        length,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                                append(spn)
                            }

                            val baseMsg = if (appProperties.useInputFrequency) getString(R.string.give_code_essay_input, accounts.size, getString(R.string.account)) else getString(R.string.give_code_essay, accounts.size, getString(R.string.account))
                            append(baseMsg + "\n")

                            val app = getString(R.string.docCodes)
                            // Takes the first segment of the codes path, so "a/b" gives "a". One
                            // specific app name adds an extra warning line.
                            val appName = app.split("/")[0]
                            if (appName == "eosBlack") {
                                append("서버를 확인해 주세요. 다른 서버에 쿠폰을 사용하면 다시 사용할 수 없습니다.\n")
                            }

                            // Account lines use the theme's colorPrimary, or black when the
                            // attribute does not resolve.
                            val textColor =
                                MaterialAttributes.resolve(this, com.google.android.material.R.attr.colorPrimary)
                                    ?.data
                                    ?: Color.BLACK

                            for (account in accounts) {
                                var accountText: String = account.account
                                // When the useNickname resource is "true", each line is prefixed
                                // with label or sub, for example sub "A" and account "B" give "A
                                // B". label is used when AppOpenManager.properties has a subCombo
                                // or useSubCharacter.
                                if (getString(R.string.useNickname) == "true") {
                                    val sub = if (AppOpenManager.properties.subCombo.isNotEmpty() || AppOpenManager.properties.useSubCharacter) account.label else account.sub
                                    accountText = "${sub} $accountText"
                                }
                                val spn = SpannableString("${accountText}\n").also {
                                    it.setSpan(
                                        ForegroundColorSpan(textColor),
                                        0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                    )
                                }
                                append(spn)
                            }

                            // The closing sentence includes copyRewardFrequency and has a
                            // different wording when useInputFrequency is on.
                            val bottomMsg = if (appProperties.useInputFrequency) {
                                getString(
                                    R.string.give_code_essay5_input,
                                    appProperties.copyRewardFrequency
                                )
                            } else {
                                getString(
                                    R.string.give_code_essay5,
                                    appProperties.copyRewardFrequency
                                )
                            }
                            append(bottomMsg)

                            val advertiseMsg =
                                getString(R.string.input_description)
                            if (advertiseMsg.isNotEmpty()) {
                                append("\n\n$advertiseMsg")
                            }
                        }
                    }
                } else {
                    // Plain-text messages for the other tags; the fallback string for an unknown
                    // tag takes no frequency argument.
                    if (view.tag == "copy") {
                        activity?.run {
                            getString(
                                R.string.copy_essay2,
                                appProperties.copyRewardFrequency
                            )
                        } ?: ""
                    } else if (view.tag == "eventLink") {
                        activity?.run {
                            getString(
                                R.string.elink_essay,
                                appProperties.copyRewardFrequency
                            )
                        } ?: ""
                    } else {
                        activity?.run { getString(R.string.copy_essay2) } ?: ""
                    }
                }

                builder.setMessage(message)
                builder.setIcon(AppCompatResources.getDrawable(it, R.drawable.ad))
                // Only the positive button passes view and onComplete on; the negative button just
                // dismisses, so the pending action is dropped.
                builder.setPositiveButton(
                    it.getString(android.R.string.yes),
                    CopyAdConfirmListener(view, this, onComplete)
                )

                builder.setNegativeButton(it.getString(android.R.string.no)) { dialog, _ ->
                    dialog.dismiss()
                }

                builder.create().show()
            }
            // Returns here so onComplete does not run until the user confirms.
            return
        } else {
            Log.d("showCopyAdConfirm1", "copyRewardedAd")
            Log.d("showCopyAdConfirm2", (copyRewardedAd == null).toString())
            Log.d("showCopyAdConfirm3", (!appProperties.showCopyRewardedAd).toString())
        }

        onComplete()
    }

    /**
     * Loads one rewarded ad into copyRewardedAd and attaches RewardedAdContentCallback to it on
     * success. Nothing is requested while the fragment is detached.
     */
    fun loadRewardedAd() {
        isRewardLoading = true
        activity?.let {
            val adLoadCallback = object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("loadCopyRewardedAd", adError.message)
                    copyRewardedAd = null
                    isRewardLoading = false
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    copyRewardedAd = rewardedAd
                    isRewardLoading = false
                    rewardedAd.fullScreenContentCallback = RewardedAdContentCallback(this@MainFragment)
                    Log.d("loadCopyRewardedAd", "reward load success!!!")
                }
            }

            Log.d("loadCopyRewardedAd", getString(R.string.admob_reward_ad))
            RewardedAd.load(
                it,
                getString(R.string.admob_reward_ad),
                AdRequest.Builder().build(),
                adLoadCallback
            )
        }
    }

    /**
     * A coupon input under useInputFrequency never counts as rewarded. Otherwise the reward is
     * valid when codeCopyReward is positive and the hours since rewardDateTime are at most
     * copyRewardFrequency. rewardDateTime must be an ISO local date-time string for
     * LocalDateTime.parse. Minutes are truncated, so 90 minutes gives 1.5 hours, which passes a
     * frequency of 2 and fails a frequency of 1.
     */
    val isCopyRewardValid: Boolean
        get() {
            Log.d("isCopyRewardValid", "actionTag: $actionTag")
            if (actionTag == "couponInput" && appProperties.useInputFrequency) {
                return false
            }

            val dateTime = LocalDateTime.parse(adProperties.rewardDateTime)
            val minutes = ChronoUnit.MINUTES.between(dateTime, LocalDateTime.now());
            val betweenHours = minutes / 60f

            Log.d("isCopyRewardValid", "actionTag: $actionTag")
            Log.d("isCopyRewardValid", "canShowCopyRewardedAdCount: ${appProperties.canShowCopyRewardedAdCount}")
            Log.d("isCopyRewardValid", "adProperties.codeCopyFrequency: ${adProperties.codeCopyFrequency}")
            Log.d("isCopyRewardValid", "betweenHours: $betweenHours")
            Log.d("isCopyRewardValid", "isCopyRewardValid444: ${adProperties.codeCopyReward > 0 && betweenHours <= appProperties.copyRewardFrequency}")

            // 시간 경과 확인
            if (adProperties.codeCopyReward > 0 && betweenHours <= appProperties.copyRewardFrequency) {
                return true
            }
            return false
        }

    /**
     * Uses the same time window as isCopyRewardValid but ignores actionTag, and also needs
     * codeCopyFrequency above 2. With a live reward and three copies it is true, and
     * handleCodeClick then asks for an app review.
     */
    val isCopyRewardDue: Boolean
        get() {
            Log.d(
                "numFragmentResume", "numFragmentResume: $resumeCount, " +
                        "isCopyRewardValid(): ${isCopyRewardValid}, " +
                        "codeCopyFrequency: ${adProperties.codeCopyFrequency}"
            )

            val dateTime = LocalDateTime.parse(adProperties.rewardDateTime)
            val minutes = ChronoUnit.MINUTES.between(dateTime, LocalDateTime.now());
            val betweenHours = minutes / 60f

            if (adProperties.codeCopyReward <= 0 ||
                betweenHours > appProperties.copyRewardFrequency ||
                adProperties.codeCopyFrequency <= 2) return false

            return true
        }

    /**
     * Raises the copy count and saves the whole adProperties JSON at once, so the count persists
     * across restarts of the fragment.
     */
    fun incrementCodeCopyFrequency() {
        Log.d("adProperties", adProperties.toString())

        ++adProperties.codeCopyFrequency
        copyEditor.putString("adProperties", gson.toJson(adProperties, adPropertiesType.type))
        copyEditor.apply()
    }

    /**
     * nativeAds[i] is written to displayItems at adIndices[i]. With adIndices [3, 8] and six
     * display items, nativeAds[0] lands at 3 and nativeAds[1] is skipped. Missing indices are
     * skipped too.
     */
    fun refreshGiftCodes() {
        // With no ads, the list is not resubmitted here at all.
        if (nativeAds.size <= 0) return

        nativeAds.forEachIndexed { i, nativeAd ->
            adIndices?.let {
                it.getOrNull(i)?.let { j ->
                    if (displayItems.size - 1 >= j) {
                        displayItems[j] = nativeAd
                    }
                }
            }
        }

        // toList hands the adapter a new list, so later writes into displayItems do not change the
        // list it already holds.
        giftCodeAdapter.submitList(displayItems.toList())
    }

    /**
     * Marks the key as used in "usedCode", shows the ad notice toast, then opens the URL with an
     * ACTION_VIEW intent.
     */
    private fun openEventLink(url: String, key: String) {
        selectedView?.setBackgroundResource(R.drawable.c_code_border)
        editor.putBoolean(key, true)
        editor.apply()

        Toast.makeText(
            context,
            activity?.run { getString(R.string.show_elink_ad) },
            Toast.LENGTH_SHORT
        ).show()

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * Each call cancels the dialog shown before it, then builds and shows a new one and replaces
     * progressDialog.
     */
    fun showProgress() {
        dismissProgress()
        // No dialog is created while detached; the earlier one has already been cancelled by then.
        context?.run {
            Log.d("showProgress", "22222222222222")
            Log.d("showProgress", "33333333333")

            progressDialog = Dialog(this).apply {
                window?.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
                setContentView(R.layout.c_progress_dialog)
                // Neither the back key nor an outside touch closes it, so only dismissProgress
                // removes it.
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
        }
    }

    private fun dismissProgress() {
        // cancel runs only on a dialog that is showing. The reference is kept, so a later call is
        // a harmless no-op.
        progressDialog?.let {
            if (it.isShowing) {
                it.cancel()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout root must be a CoordinatorLayout, because the binding below casts it to one.
        val root = inflater.inflate(R.layout.c_fragment_main, container, false)

        // Looks up a required child view and fails with its resource name when it is missing
        fun <T : View> requireChild(id: Int): T =
            ViewBindings.findChildViewById<T>(root, id)
                ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))

        // Lookups whose results are discarded only check that the view exists, so a layout missing
        // any of them fails here with its resource name.
        requireChild<AppBarLayout>(R.id.appBar)
        val btnRefresh = requireChild<ImageView>(R.id.btnRefresh)
        requireChild<NestedScrollView>(R.id.nestedScrollView)
        requireChild<CardView>(R.id.headerCard)
        requireChild<HeaderTopView>(R.id.headerTopView)
        requireChild<HeaderView>(R.id.headerView)
        val btnCouponInput = requireChild<ImageView>(R.id.btnCouponInput)
        val rvGiftCodeList = requireChild<RecyclerView>(R.id.rvGiftCodeList)
        requireChild<ConstraintLayout>(R.id.titleLayout)
        val toolbar = requireChild<Toolbar>(R.id.toolbar)
        requireChild<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        requireChild<TextView>(R.id.tvTitle)
        val textTitleInToolbar = requireChild<TextView>(R.id.text_title_in_toolbar)
        binding = FragmentMainBinding(
            root as CoordinatorLayout,
            btnRefresh,
            btnCouponInput,
            rvGiftCodeList,
            toolbar,
            textTitleInToolbar
        )
        return root
    }

    // appbar 상태에 따라 이름변경
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // collapsedFraction is the collapsed share of the scroll range: with range 300, an offset
        // of -300 gives 1 (fully collapsed) and -150 gives 0.5.
        val range = appBarLayout.totalScrollRange
        val collapsedFraction: Float = abs(verticalOffset).toFloat() / range
        // Each styling is applied once per transition; repeated offsets in the same state hit the
        // else branch and return before the flag flips.
        if (collapsedFraction == 1f && isToolbarExpanded) {
            binding.textTitleInToolbar.visibility = View.VISIBLE
            binding.toolbar.setBackgroundResource(R.drawable.toolbar_background_shape)
        } else if (collapsedFraction < 1f && !isToolbarExpanded) {
            binding.textTitleInToolbar.visibility = View.INVISIBLE
            binding.toolbar.setBackgroundResource(R.color.transparent_color)
        } else {
            return
        }

        isToolbarExpanded = !isToolbarExpanded
    }

    /**
     * For "copy", the copy count is raised before isCopyRewardDue is checked, so the copy that
     * makes it 3 can already trigger the review. For "eventLink", code is treated as the URL to
     * open.
     */
    fun handleCodeClick(view: View, code: String, key: String) {
        if (view.tag == "copy") {
            incrementCodeCopyFrequency()

            activity?.let {
                val clipboard =
                    it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        "code",
                        code
                    )
                )

                selectedView?.setBackgroundResource(R.drawable.c_code_border)
                editor.putBoolean(code, true)
                editor.apply()
            }

            if (isCopyRewardDue) {
                // The coroutine switches straight back to the main thread, because the review flow
                // must be started with an Activity on the UI thread.
                GlobalScope.launch(Dispatchers.IO) {
                    withContext(Dispatchers.Main) {
                        requestAppReview()
                    }
                }
            }
        } else if (view.tag == "eventLink") {
            openEventLink(code, key)
        }
    }

    fun requestAppReview() {
        context?.let {

            // Release builds use the Play review manager; any other build_type uses
            // FakeReviewManager, which goes through the same calls without a real review prompt.
            if (getString(R.string.build_type) == "release") {
                val reviewManager = ReviewManagerFactory.create(it)
                val request = reviewManager.requestReviewFlow()
                request.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // We got the ReviewInfo object
                        val reviewInfo = task.result

                        // launch review flow
                        activity?.let { activity -> reviewManager.launchReviewFlow(activity, reviewInfo) }
                    } else {
                        // There was some problem, log or handle the error code.
                        Log.d("request dialog", "리뷰 실패 1")
                    }
                }
            } else {
                val manager = FakeReviewManager(it)
                val request = manager.requestReviewFlow()
                request.addOnCompleteListener { result -> activity?.let { activity -> manager.launchReviewFlow(activity,
                        result.result) } };
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Each loaded native ad is destroyed with the fragment to free its resources.
        nativeAds.forEach { item -> item.destroy() }
    }

    companion object {
        // 카드 중앙에 눌림 효과를 준다
        @JvmStatic
        fun animateCardPress(view: View, pressed: Boolean) {
            // The pressed view must contain a CardView with id cardContainer. The ripple hotspot
            // is set to the view's center, so the press effect starts there.
            val cardContainer: CardView = view.findViewById(R.id.cardContainer)
            val x = view.width / 2f
            val y = view.height / 2f
            cardContainer.drawableHotspotChanged(x, y)
            // A press shows the pressed state for 300 ms. A release clears it after 500 ms on the
            // main looper, even when it was never set.
            if (pressed) {
                cardContainer.isPressed = true
                cardContainer.postDelayed({
                    cardContainer.isPressed = false
                }, 300L)
            } else {
                Handler(Looper.getMainLooper()).postDelayed({
                    cardContainer.isPressed = false
                }, 500L)
            }
        }
    }
}
