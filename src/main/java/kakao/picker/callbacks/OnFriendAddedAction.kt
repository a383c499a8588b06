/*
 * Handles the friend picker's add callback. A null friend only shows the max-count toast. A real
 * friend goes to the front of the friend adapter, is marked selected in the chat adapter, and is
 * prepended to the view model's selection, whose LiveData is then reassigned with the same list.
 */
package kakao.picker.callbacks

import android.widget.Toast
import com.kakao.sdk.friend.R
import kakao.model.friend.FriendItem

class OnFriendAddedAction(private val fragment: FriendPickerFragment) : (FriendItem?) -> Unit {
    override fun invoke(friend: FriendItem?) {
        // 친구를 목록에 추가하면 선택처리
        // selectedFriends, 친구목록 리스트에 추가
        // friend 가 null 이면 최대 선택 가능 인원 초과 안내
        if (friend == null) {
            Toast.makeText(
                fragment.requireContext(),
                fragment.getString(R.string.max_pickable_count_message, fragment.maxPickableCount),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            fragment.friendAdapter.run {
                val isEmptyState = items.isEmpty()
                items.add(0, friend)
                // From an empty list the whole adapter is refreshed; once rows exist, an insert
                // notification at index 0 is enough.
                if (isEmptyState) {
                    notifyDataSetChanged()
                } else {
                    notifyItemInserted(0)
                }
                fragment.binding?.recyclerView?.scrollToPosition(0)
            }
            // 채팅목록에서 선택처리
            fragment.chatAdapter.run {
                if (isLoading == false && isEmptyState == false) {
                    // The header is added only on the first selection, and only after loading has
                    // finished and the chat list has rows.
                    if (allowAdd && selectedItems.isEmpty()) {
                        addHeader()
                    }
                }
                setSelected(friend, true)
            }
            fragment.viewModel.run {
                selectedFriends.add(0, friend)
                selectedLiveData.value = selectedFriends
                setSelected(friend, true)
            }
        }
    }
}
