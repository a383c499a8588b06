/*
 * Applies the select-all switch to both lists. Checking marks every enabled friend as selected in
 * the view model and the chat adapter, appends those friends to the selection, pushes it to both
 * LiveData objects, and then shows a toast if the total passes maxPickableCount; the selection is
 * kept even then. Unchecking clears the flags, empties both selections and removes the chat
 * header.
 */
package kakao.picker.callbacks

import android.widget.Toast
import com.kakao.sdk.friend.R
import kakao.model.friend.FriendItem
import kakao.model.header.HeaderItem

class OnSelectAllToggled(private val fragment: FriendPickerFragment) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) {
            // #1. 전체선택 - 세팅 및 UI업데이트
            // selectedFriends 에 친구 추가, 친구목록에 isSelected=true 세팅
            fragment.viewModel.run {
                items.forEach {
                    // Enabled here means isDisabled is null or empty; toFriend stores null when no
                    // disable option matched.
                    if (it is FriendItem && it.isDisabled.isNullOrEmpty()) {
                        it.isSelected = true
                    }
                }
                // Skips friends already selected, and the second copy of a friend listed twice
                // (favorites and full list), so select-all adds no duplicates.
                selectedFriends.addAll(
                    items.filterIsInstance<FriendItem>().filter { !selectedFriends.contains(it) }
                        .filter { it.isDisabled.isNullOrEmpty() }.distinct())
                selectedLiveData.value = selectedFriends
                confirmedLiveData.value = selectedFriends
            }
            fragment.chatAdapter.run {
                // The header is inserted only when no HeaderItem already sits at index 0, so
                // repeated toggles do not stack headers.
                if (isEmptyState == false && items[0] !is HeaderItem) {
                    addHeader()
                }
                items.forEach { item ->
                    if (item is FriendItem) {
                        if (item.isDisabled == null) {
                            item.isSelected = true
                        }
                    }
                }
                selectedItems = items.filterIsInstance<FriendItem>()
                    .filter { !selectedItems.contains(it) }.filter { it.isDisabled == null }
                    .toList()
                notifyDataSetChanged()
            }

            // #2. 선택결과 > 최대선택 가능한 사용자 수 초과 오류처리
            fragment.viewModel.selectedLiveData.value!!.size.run {
                if (this > fragment.maxPickableCount) {
                    Toast.makeText(
                        fragment.requireContext(),
                        fragment.getString(
                            R.string.max_pickable_count_message,
                            fragment.maxPickableCount
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {
            // #1. 전체해제 - 세팅 및 UI업데이트
            // selectedFriends 에서 모두 삭제, 친구목록에 isSelected=false 세팅
            fragment.viewModel.run {
                items.forEach { if (it is FriendItem) it.isSelected = false }
                selectedFriends.clear()
                selectedLiveData.value = selectedFriends
                confirmedLiveData.value = selectedFriends
            }
            fragment.chatAdapter.run {
                // This mirrors the check above: a HeaderItem at index 0 is removed and its removal
                // notified before the full refresh.
                if (isEmptyState == false && items[0] is HeaderItem) {
                    items.removeAt(0)
                    notifyItemRemoved(0)
                }
                items.forEach { item ->
                    if (item is FriendItem) {
                        item.isSelected = false
                    }
                }
                selectedItems = emptyList()
                notifyDataSetChanged()
            }
        }
    }
}
