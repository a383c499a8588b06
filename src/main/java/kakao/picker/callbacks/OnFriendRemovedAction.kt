/*
 * Undoes a selection everywhere: the friend's row leaves the friend adapter if present, the chat
 * adapter unselects it, and the view model drops it, re-posts the list and clears its selected
 * flags.
 */
package kakao.picker.callbacks

import kakao.model.friend.FriendItem

class OnFriendRemovedAction(private val fragment: FriendPickerFragment) : (FriendItem) -> Unit {
    override fun invoke(friend: FriendItem) {
        // 친구목록에서 삭제하면 전체에서/채팅에서 선택 해제
        // selectedFriends, 친구목록, 채팅목록에서 삭제
        fragment.friendAdapter.run {
            val index = items.indexOf(friend)
            if (index > -1) {
                items.removeAt(index)
                notifyItemRemoved(index)
            }
        }
        fragment.chatAdapter.unselect(friend)
        fragment.viewModel.run {
            selectedFriends.remove(friend)
            selectedLiveData.value = selectedFriends
            setSelected(friend, false)
        }
    }
}
