/*
 * Tests the community feed through AppRule against the gateway's posts list. Posts seeded into
 * app.gateway.posts show in the feed, and publishing, liking and commenting are checked by reading
 * that list back. Several controls carry an empty text or description, so unlabelled() finds them
 * by their click action and tap() hits the centre of their bounds. Which one is picked depends on
 * screen order and on their Role, Disabled and Text properties. Image picking goes through
 * GetContent.pick, which is set before the picker is tapped.
 */
package ai.mimerel.app

import ai.mimerel.app.data.Api
import ai.mimerel.app.data.Comment
import ai.mimerel.app.data.Post
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    @get:Rule val app = AppRule()

    /**
     * One post with 5 likes and one comment: the feed shows "5" and "1", a like turns 5 into 6,
     * and a new comment turns 1 into 2.
     */
    private val post = Post("p1", "小鹿", "今天和阿泽去看海了", 1_700_000_000L, likes = 5, comments = listOf(Comment("阿泽", "下次还去")))

    private fun openCommunity(vararg seed: Post): AppRule {
        // Seeding happens before start, so the first feed load already holds the posts.
        app.gateway.posts += seed
        return app.start().advance(2100).waitFor("主页").apply { tap("社区") }
    }

    /** Clickables whose labels the first commit lost (empty text or description), in screen order. */
    private fun unlabelled(): List<SemanticsNode> = app.host.nodes().filter { n ->
        SemanticsActions.OnClick in n.config && (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } == listOf("") ||
            n.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(""))
    }
    /**
     * Taps by screen coordinates, since these nodes have no label to tap by.
     */
    private fun tap(n: SemanticsNode) = n.boundsInRoot.center.let { app.tapAt(it.x, it.y) }

    @Test
    fun feedShowsPostsFromGateway() {
        openCommunity(post).waitFor("今天和阿泽去看海了")
        assertTrue(app.texts().containsAll(listOf("小鹿", "5", "1")))
    }

    @Test
    fun publishWithPickedImage() {
        val png = app.gateway.png(0x336699)
        // The picked Uri points at a temp file holding the exact PNG bytes, so the upload can be
        // compared byte for byte.
        ActivityResultContracts.GetContent.pick = Uri.fromFile(File.createTempFile("pick", ".png").apply { writeBytes(png) })
        openCommunity()
        // The first empty-labelled node with the Image role is the picker control. The first
        // enabled empty-text node after it is the publish control.
        tap(unlabelled().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Image })
        app.type("分享你和 TA 的故事…", "第一次发帖")
        tap(unlabelled().first { SemanticsProperties.Disabled !in it.config && SemanticsProperties.Text in it.config })
        // The author label ends with the last four characters of Api.deviceId.
        app.waitFor("第一次发帖").waitFor("幻境用户·${Api.deviceId.takeLast(4)}")
        val p = app.gateway.posts.single()
        // The uploaded file is stored under the post's image path prefixed with "/", and its bytes
        // must equal the picked PNG.
        assertArrayEquals(png, app.gateway.files["/" + p.image]!!.second)
    }

    @Test
    fun emptyOrFailedPostKeepsItsText() {
        openCommunity()
        // Three spaces count as empty input.
        app.type("分享你和 TA 的故事…", "   ")
        tap(unlabelled().first { SemanticsProperties.Text in it.config })
        app.advance(500)
        // Not sent: the input keeps its text (sending clears it) and the gateway has no post.
        assertTrue("   " in app.texts() && app.gateway.posts.isEmpty())
        // a post the network fails comes back to the input
        app.type("   ", "第一次发帖")
        app.gateway.stop()
        // The send fails with the gateway stopped, and the text must come back into the input.
        tap(unlabelled().first { SemanticsProperties.Disabled !in it.config && SemanticsProperties.Text in it.config })
        app.waitFor("第一次发帖")
    }

    @Test
    fun likeCountsUp() {
        openCommunity(post).waitFor("今天和阿泽去看海了")
        // The first empty-labelled Button is the like control of the only post.
        tap(unlabelled().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Button })
        app.waitFor("6")
        assertEquals(6, app.gateway.posts.single().likes)
    }

    @Test
    fun commentIsAdded() {
        openCommunity(post).waitFor("今天和阿泽去看海了")
        // Tapping the comment count "1" expands the comment list.
        app.tap("1")
        // Index 1 picks the second editable node on screen, and its text is set through the
        // SetText action directly instead of by typing.
        app.host.nodes().filter { SemanticsActions.SetText in it.config }[1].config[SemanticsActions.SetText].action!!(AnnotatedString("好羡慕"))
        app.settle()
        tap(unlabelled().first { SemanticsProperties.Disabled !in it.config && SemanticsProperties.Text in it.config })
        // The feed reloads after a comment; the card comes back collapsed when a frame showed the list empty.
        app.waitFor("2")
        // The card is expanded again only when the reload left it collapsed.
        if ("好羡慕" !in app.texts()) app.tap("2")
        app.waitFor("好羡慕")
        assertEquals(listOf("下次还去", "好羡慕"), app.gateway.posts.single().comments.map { it.content })
    }

    @Test
    fun longPressCopiesPostAndComment() {
        openCommunity(post).waitFor("今天和阿泽去看海了")
        val clip = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A long press copies the post text to the clipboard. Later, a comment is copied the same
        // way once the comments are expanded.
        app.longPress("今天和阿泽去看海了")
        assertEquals("今天和阿泽去看海了", clip.primaryClip!!.getItemAt(0).text)
        app.tap("1")
        app.longPress("下次还去")
        assertEquals("下次还去", clip.primaryClip!!.getItemAt(0).text)
    }
}
