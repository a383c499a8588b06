package kakao.picker.viewmodel

import android.os.ResultReceiver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.kakao.sdk.friend.internal.InternalChatParams
import kakao.data.PickerDataSource
import kakao.model.ListItem
import kakao.model.PickerConfig
import kakao.model.chat.ChatItem

/**
 * 카카오톡 채팅 목록 데이터 뷰모델
 */
class ChatPickerViewModel(private val dataSource: PickerDataSource) : ViewModel() {
    // 결과 전달용 receiver
    internal val resultReceiver: ResultReceiver?

    // 요청 파라미터
    internal val params: InternalChatParams

    init {
        // picker configuration
        val config = PickerConfig.getInstance()
        resultReceiver = config.resultReceiver
        // Throws if the picker config holds no chat params, so the view model must be created
        // after they are set.
        params = config.params!!
    }

    // 유저정보 - 사용자 목록 전체. select 상태가 반영됨.
    internal val items = mutableListOf<ListItem>()

    internal val chatItems = mutableListOf<ChatItem>()

    internal val itemsLiveData = MutableLiveData<List<ListItem>>()

    // 로드 상태
    internal val loadState = MutableLiveData<LoadState>()

    // 서버통신시 받아오는 결과가 없는 경우 empty 뷰 결정
    internal val emptyState = MutableLiveData<Boolean>()

    // 선택된 채팅방
    internal var selectedChat = MutableLiveData<ChatItem>()

    // 요청시 사용자 명을 모두 표시
    internal val displayAllProfile: Boolean

    /**
     * Runs after the first init block, so params is set before displayAllProfile and loadChats use
     * it.
     */
    init {
        loadState.value = LoadState.READY
        displayAllProfile = params.displayAllProfile ?: false
        loadChats()
    }

    /**
     * Appends to chatItems and items without clearing them, so calling this again duplicates
     * entries.
     */
    fun loadChats() {
        dataSource.chats.forEach {
            //  PickerChat -> ChatItem
            val chatItem = it.run {
                ChatItem(
                    c(),
                    f(),
                    g(),
                    d(),
                    e(),
                    b(),
                    a(),
                    false
                )
            }
            chatItems.add(chatItem)
        }

        // 데이터 출력
        if (chatItems.size == 0) {
            itemsLiveData.value = items
            emptyState.value = true
        } else {
            items.addAll(chatItems)
            itemsLiveData.value = items
        }
    }
}
