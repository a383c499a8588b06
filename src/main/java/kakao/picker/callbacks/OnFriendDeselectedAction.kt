package kakao.picker.callbacks

import kakao.model.friend.FriendItem

/**
 * Deselecting leaves the friend in the friend list and only clears its selection state elsewhere.
 */
class OnFriendDeselectedAction(private val fragment: FriendPickerFragment) :
    (FriendItem) -> Unit {
    override fun invoke(friend: FriendItem) {
        // 친구목록에서 선택해제 - 채팅에서 선택해제
        // selectedFriends 에서 삭제, 채팅목록에서 선택해제, 전체에서 선택해제

        fragment.chatAdapter.unselect(friend)
        fragment.viewModel.run {
            selectedFriends.remove(friend)
            selectedLiveData.value = selectedFriends
            setSelected(friend, false)
        }
    }
}
