/*
 * Holds the friend picker's state, built from the shared PickerConfig, whose request parameters
 * are read once in init. toFriend converts each PickerFriend into a FriendItem carrying any
 * matching disable options. toSelectedUser turns a chosen FriendItem into a SelectedUser, masking
 * the nickname and dropping the image unless allowed. The callbacks mutate items and
 * selectedFriends directly, then reassign selectedLiveData or confirmedLiveData with the same list
 * so observers fire.
 */
package kakao.picker.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.kakao.sdk.friend.model.DefaultValues
import com.kakao.sdk.friend.model.DisableSelectOption
import com.kakao.sdk.friend.model.DisableSelectReason
import com.kakao.sdk.friend.model.PickerFriendFilter
import com.kakao.sdk.friend.model.PickerUsingOsFilter
import com.kakao.sdk.friend.model.SelectedUser
import com.kakao.sdk.friend.network.model.PickerFriend
import com.kakao.sdk.friend.network.model.PickerFriendRelation
import com.kakao.sdk.friend.network.model.PickerRelation
import com.kakao.sdk.friend.network.model.PickerUserScope
import java.text.BreakIterator
import java.util.Locale
import kakao.data.PickerDataSource
import kakao.model.ListItem
import kakao.model.PickerConfig
import kakao.model.friend.FriendItem

/**
 * Config fields are read at construction; params throws if both friendsParams and
 * defaultFriendsParams are null.
 */
class FriendPickerViewModel(private val dataSource: PickerDataSource) : ViewModel() {
    // picker configuration
    private val config: PickerConfig = PickerConfig.getInstance()

    // 결과 전달용 receiver
    internal val resultReceiver = config.resultReceiver

    // 요청 파라미터
    internal val params = config.friendsParams ?: config.defaultFriendsParams!!

    // 유저정보 - 친구목록 전체. select 상태가 반영됨.
    internal val items = mutableListOf<ListItem>()

    // 선택된 친구 목록
    internal val selectedFriends = mutableListOf<FriendItem>()

    internal val friends = mutableListOf<FriendItem>()

    internal val pickerFriends = mutableListOf<FriendItem>()

    // 전체 사용자 갱신을 위한 LiveData
    internal val itemsLiveData = MutableLiveData<List<ListItem>>()

    // 선택된 사용자 갱신을 위한 LiveData
    internal val selectedLiveData = MutableLiveData<List<FriendItem>>()

    // 선택된 사용자 갱신을 위한 LiveData
    internal val confirmedLiveData = MutableLiveData<List<FriendItem>>()

    // 로드 상태
    internal val loadState = MutableLiveData<LoadState>()

    // 서버통신시 받아오는 결과가 없는 경우 empty 뷰 결정
    internal val emptyState = MutableLiveData<Boolean>()

    // 친구필터
    internal val friendFilter: PickerFriendFilter?

    // 요청시 내 프로필 표시 여부
    internal val showMyProfile: Boolean

    // 요청시 즐겨찾기 표시 여부
    internal val showFavorite: Boolean

    // OS별 필터
    internal val usingOsFilter: PickerUsingOsFilter

    // 요청시 비활성화 처리할 항목 리스트
    internal val disableSelectOptions: List<DisableSelectOption>

    // 요청시 사용자 명을 모두 표시
    internal val displayAllProfile: Boolean

    internal var updated = false

    // 요청시 메시지 & uuid를 key-value 형태로 저장
    private val customMessageUuids = HashMap<String, List<String>>()

    internal var locale: Locale? = null

    init {
        loadState.value = LoadState.READY
        friendFilter = params.friendFilter
        // Unset flags default to showing my profile and favorites, and to
        // DefaultValues.DEFAULT_OS_FILTER.
        showMyProfile = params.showMyProfile ?: true
        showFavorite = params.showFavorite ?: true
        usingOsFilter = params.usingOsFilter ?: DefaultValues.DEFAULT_OS_FILTER
        disableSelectOptions = params.disableSelectOptions ?: emptyList()
        displayAllProfile = params.displayAllProfile ?: false
        // Only CUSTOM options are indexed, keyed by message, with a null message read as an empty
        // string. If two CUSTOM options share a message, only the later uuid list is kept, and
        // toFriend checks that list for both.
        for (option in disableSelectOptions) {
            if (option.reason == DisableSelectReason.CUSTOM) {
                val message = option.message ?: ""
                val uuids = option.uuids ?: emptyList()
                customMessageUuids[message] = uuids
            }
        }
    }

    // from PickerFriend to FriendItem
    internal fun toFriend(friend: PickerFriend): FriendItem {
        var name = friend.f() // profile_nickname
        val uuid = friend.j() // uuid
        val profileImgUrl = friend.g() // profile_image
        // Each option is tested on its own, so one friend can gather several reasons; an empty
        // list is stored as null in the FriendItem, which marks it selectable elsewhere.
        val disableReasons = mutableListOf<DisableSelectOption>()
        for (disableSelectOption in disableSelectOptions) {
            // REGISTERED, UNREGISTERED, MSG_BLOCKED, NOT_FRIEND, CUSTOM 처리
            if (disableSelectOption.reason == DisableSelectReason.MSG_BLOCKED && friend.b() == false) {
                disableReasons.add(disableSelectOption)
            }
            if (disableSelectOption.reason == DisableSelectReason.REGISTERED && friend.e() != null) {
                disableReasons.add(disableSelectOption)
            }
            if (disableSelectOption.reason == DisableSelectReason.UNREGISTERED && friend.e() == null) {
                disableReasons.add(disableSelectOption)
            }
            if (disableSelectOption.reason == DisableSelectReason.NOT_FRIEND && friend.k() == false) {
                disableReasons.add(disableSelectOption)
            }
            if (disableSelectOption.reason == DisableSelectReason.CUSTOM) {
                val key = disableSelectOption.message ?: ""
                // The lookup uses the same empty-string default for a null message as init, so it
                // finds the uuid list stored there.
                val value =
                    if (customMessageUuids[key] != null) customMessageUuids[key] else emptyList()
                if (value!!.contains(friend.j())) {
                    disableReasons.add(disableSelectOption)
                }
            }
        }

        return friend.run {
            FriendItem(
                e(),
                uuid,
                name,
                profileImgUrl,
                if (disableReasons.isEmpty()) null else disableReasons,
                d(),
                false,
                isFriend(h()),
                c()
            )
        }
    }

    fun isFriend(friendRelation: PickerFriendRelation?): Boolean {
        // Returns true only when a() is FRIEND and b() is not; a null relation makes both calls
        // yield null, giving false.
        if (friendRelation?.b() != PickerRelation.FRIEND && friendRelation?.a() == PickerRelation.FRIEND) {
            return true
        }
        return false
    }

    override fun onCleared() {
        super.onCleared()
        // config comes from PickerConfig.getInstance(), so the listener is cleared there when this
        // view model is destroyed.
        config.listener = null
    }

    internal fun toSelectedUser(
        friend: FriendItem,
        displayAllProfile: Boolean,
        scopeMap: Map<Long, PickerUserScope>
    ): SelectedUser {
        return friend.run {
            // userId is reported only for friends present in scopeMap; a missing entry also makes
            // hasNickname and hasProfileImg false.
            val hasUserId = scopeMap[friend.id] != null
            val userScope = scopeMap[friend.id]
            val hasNickname = userScope?.d() ?: false
            val hasProfileImg = userScope?.c() ?: false

            // 고객이 앱에서 닉네임, 프로필사진을 표시하고자 요청하는 경우 넘겨주는 값을 정의한다.
            val userId: Long? = if (hasUserId) friend.id else null
            // Without displayAllProfile or the d() scope flag, the nickname is masked by
            // user-perceived characters found with BreakIterator, so a surrogate pair counts once.
            val nickName: String? = if (displayAllProfile || hasNickname) {
                friend.profileNickname
            } else {
                // A null nickname is treated as empty, giving nameCount 0 and an empty result.
                val name = friend.profileNickname ?: ""
                val characterIterator = BreakIterator.getCharacterInstance()
                characterIterator.setText(name)
                var nameCount = 0
                while (characterIterator.next() != BreakIterator.DONE) {
                    nameCount++
                }
                if (nameCount <= 1) {
                    name
                } else {
                    characterIterator.setText(name)
                    var index = 0
                    // Only the first code point at each boundary is kept, so a character built
                    // from several code points shrinks to its first; the current() < name.length
                    // test stops at the end boundary.
                    val chars = mutableListOf(String(Character.toChars(name.codePointAt(characterIterator.current()))))
                    while (characterIterator.next() != BreakIterator.DONE && characterIterator.current() < name.length) {
                        chars.add(String(Character.toChars(name.codePointAt(characterIterator.current()))))
                    }
                    when(nameCount) {
                        // Three characters keep the first and last, e.g. ABC becomes A*C.
                        3 -> chars[0] + "*" + chars[2]
                        else -> {
                            val builder = StringBuilder()
                            while (index < nameCount) {
                                // Other lengths keep the first nameCount/2 characters and star the
                                // rest: 2 gives A*, 4 gives AB**, 5 gives AB***.
                                val str = if (index < (nameCount / 2)) chars[index] else "*"
                                builder.append(str)
                                index += 1
                            }
                            builder.toString()
                        }
                    }
                }
            }
            // The thumbnail is returned only when allowed and not blank, so an empty or whitespace
            // URL yields null.
            val profileImage: String? = if ((displayAllProfile || hasProfileImg) && friend.profileThumbnailImage != null && friend.profileThumbnailImage!!.isNotBlank()) {
                friend.profileThumbnailImage
            } else {
                null
            }
            // favorite is filled only when the a() scope flag is true and isFriend is false;
            // otherwise it is null.
            val favorite: Boolean? = if (userScope?.a() == true && !friend.isFriend) {
                friend.favorite
            } else {
                null
            }
            SelectedUser(
                userId,
                friend.uuid,
                nickName,
                profileImage,
                favorite
            )
        }
    }

    internal fun setSelected (item: FriendItem, selected: Boolean) {
        // Sets the flag on the first and last occurrence, covering a friend listed twice; with a
        // single occurrence both indices point to the same row.
        val firstIndex = items.indexOf(item)
        val lastIndex = items.lastIndexOf(item)

        (items[firstIndex] as FriendItem).isSelected = selected
        (items[lastIndex] as FriendItem).isSelected = selected
    }
}
