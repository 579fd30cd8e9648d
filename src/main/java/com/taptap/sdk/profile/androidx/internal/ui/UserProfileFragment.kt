/*
 * Shows a user profile card for the ids passed in through newInstance, which stores the arguments
 * as JSON in the fragment's Bundle for onCreate to decode. Once the view exists, a ListAdapter is
 * bound to the RecyclerView, the view model's state flow is collected, and the profile is
 * requested. Each success state records tracking fields and diffs a fresh item list into the
 * adapter, while an error finishes the host activity. Arguments must be decoded before loadData
 * reads them, and the adapter must exist before any state reaches updateUI.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.taptap.sdk.components.androidx.adapter.core.ListAdapter
import com.taptap.sdk.components.androidx.adapter.core.into
import com.taptap.sdk.components.androidx.adapter.diff.calculateDiff
import com.taptap.sdk.components.androidx.extension.createViewModelLazy
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.profile.androidx.databinding.DialogFragmentUserProfileBinding
import com.taptap.sdk.profile.androidx.internal.base.BaseProfileFragment
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel
import com.taptap.sdk.profile.internal.ui.ActivityTarget
import com.taptap.sdk.profile.internal.ui.IUserProfileDialogFragment
import com.taptap.sdk.profile.internal.ui.UiState
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal class UserProfileFragment : BaseProfileFragment(), IUserProfileDialogFragment {

    private lateinit var binding: DialogFragmentUserProfileBinding

    // Shared with the host activity's ViewModelStore
    private val viewModel: UserProfileViewModel by createViewModelLazy(
        UserProfileViewModel::class,
        { requireActivity().viewModelStore },
        { UserProfileFactory() }
    )
    private lateinit var adapter: ListAdapter
    private lateinit var dialogArgs: UserProfileDialogArguments

    companion object {
        /**
         * Tag under which show() adds this fragment to the fragment manager.
         */
        private const val TAG =
            "com_taptap_sdk_leaderboard_androidx_user_profile_dialog_fragment"

        fun newInstance(arguments: UserProfileDialogArguments): UserProfileFragment {
            val fragment = UserProfileFragment()
            val args = Bundle().apply {
                // The key must match the one read in onCreate, or the arguments are never decoded.
                putString(
                    "extra_com_taptap_sdk_leaderboard_androidx_user_profile",
                    Json.encodeToString(arguments)
                )
            }
            fragment.arguments = args
            return fragment
        }
    }

    override val trackPage: String = "user_card"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the Bundle or the string is absent, dialogArgs stays unset and the read in loadData
        // throws UninitializedPropertyAccessException.
        arguments?.let { args ->
            val argsJson =
                args.getString("extra_com_taptap_sdk_leaderboard_androidx_user_profile")
            argsJson?.let {
                dialogArgs = TapJson.json.decodeFromString<UserProfileDialogArguments>(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogFragmentUserProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start: width is toPx(256f) in landscape and toPx(300f) otherwise, and
        // height wraps the content.
        applyWindowSize(binding.root)
    }

    private fun applyWindowSize(view: View) {
        val layoutParams = view.layoutParams
        layoutParams.width =
            if (isLandscape()) toPx(256f) else toPx(300f)
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        view.layoutParams = layoutParams
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created before the observer starts, because updateUI calls calculateDiff on this
        // adapter.
        adapter = ListAdapter().apply { into(binding.rcv) }
        setupObservers()
        loadData()
    }

    /**
     * If the target's manager is not a FragmentManager, the chain yields null and nothing is
     * shown; otherwise this fragment replaces whatever occupies the activity's content view.
     */
    override fun show(target: ActivityTarget) {
        (target.manager as? FragmentManager)?.beginTransaction()
            ?.replace(
                android.R.id.content, this,
                TAG
            )
            ?.commit()
    }

    override fun hide() {
        // Closing finishes the whole host activity rather than removing only this fragment.
        requireActivity().finish()
    }

    private fun loadData() {
        viewModel.getUserProfile(dialogArgs.openId, dialogArgs.unionId)
    }

    private fun setupObservers() {
        // The collector is tied to the fragment's lifecycleScope, so it is cancelled only when the
        // fragment itself is destroyed.
        lifecycleScope.launch {
            viewModel.userProfileState.collect {
                // The current orientation option is passed on every state so the item list is
                // built for it.
                updateUI(it, TapTapKit.sdkOptions.screenOrientation)
            }
        }
    }

    private fun hasFollowBtn(isFollowing: Boolean): String {
        // Tracking value: "0" when the user is already followed, "1" when not.
        return if (isFollowing) {
            "0"
        } else {
            "1"
        }
    }

    private fun updateUI(uiState: UiState<UserProfileState>, screenOrientation: Int) {
        when (uiState) {
            is UiState.Success -> {
                val startedNow = uiState.data
                // Each success overwrites these two keys in the shared tracking map.
                trackCtxMap.putAll(
                    mapOf(
                        "card_sdk_user_id" to startedNow.sdkUserId,
                        "has_follow_btn" to this.hasFollowBtn(startedNow.isFollowing),
                    )
                )
                // Items receive this fragment and the view model so they can call back into them;
                // calculateDiff then updates the adapter against its current list.
                val diffRes = uiState.data.calculateItems(this, viewModel, screenOrientation);
                adapter.calculateDiff(diffRes)
            }

            is UiState.Error -> {
                // Any load error closes the activity; states other than success and error are
                // ignored.
                hide()
            }

            else -> Unit
        }
    }
}
