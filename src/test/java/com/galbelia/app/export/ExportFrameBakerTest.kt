/*
 * Checks ExportFrameBaker.bake, which samples each layer's transform, opacity and media position
 * at every frame into flat arrays. The index is frame * layers + layer, and the layers come in the
 * order of the id list. The slot helper reads one index back as a list. Tests vary keyframes,
 * speed, parenting, nested compositions and transitions, and check the frames at which a layer is
 * drawn or reset.
 */
package com.galbelia.app.export

import com.galbelia.app.export.ExportFrameBaker.ExportLayer
import com.galbelia.app.ui.editor.components.timeline.Keyframe
import org.junit.Assert.assertEquals
import org.junit.Test

/** The per-frame state the export hands the engine, read slot by slot (frame * layers + layer). */
class ExportFrameBakerTest {

    /**
     * Builds an untransformed layer: scale and opacity at 100, speed 1, no keyframes and no media
     * offset.
     */
    private fun layer(id: String, start: Long = 0L, duration: Long = 1000L) = ExportLayer(
        id = id, startTimeMs = start, durationMs = duration, mediaStartOffsetMs = 0L, speed = 1f, effects = emptyList(),
        posX = 0f, posY = 0f, scale = 100f, rotationAngle = 0f, opacityVal = 100f, anchorX = 0f, anchorY = 0f,
        keyframes = emptyMap()
    )

    /**
     * Returns posX, posY, scale, rotation, opacity and targetPosUs, the media position in
     * microseconds. For example, frame 3 of layer 1 with two layers is index 7.
     */
    private fun ExportFrameBaker.FrameState.slot(frame: Int, index: Int, layers: Int = 1): List<Number> {
        val s = frame * layers + index
        return listOf(posX[s], posY[s], scale[s], rotation[s], opacity[s], targetPosUs[s])
    }

    private fun bake(layers: List<ExportLayer>, ids: List<String>, durationMs: Long, fps: Int) =
        ExportFrameBaker.bake(layers, ids, durationMs, fps, emptyMap(), emptyMap())

    @Test
    fun keyframesAndSpeedAreSampledEachFrameWithinTheLayersSpan() {
        val clip = layer("v").copy(
            speed = 2f, mediaStartOffsetMs = 500L,
            keyframes = mapOf("posX" to listOf(Keyframe(0L, 0f), Keyframe(1000L, 100f)), "opacityVal" to listOf(Keyframe(400L, 40f)))
        )
        // 1000 ms at 10 fps puts frames 100 ms apart. Frame 10 lies at 1000 ms and is read below.
        val frames = bake(listOf(clip), listOf("v"), 1000L, 10)

        // Opacity 40 comes from the only keyframe holding its value before 400 ms. The media
        // starts at the 500 ms offset, which is 500_000 µs.
        assertEquals(listOf(0f, 0f, 100f, 0f, 40f, 500_000L), frames.slot(0, 0))
        // Frame 5 is 500 ms. posX is halfway from 0 to 100, and the media is at 500 + 500 × 2 =
        // 1500 ms.
        assertEquals(50f, frames.posX[5], 0.01f)
        assertEquals(1_500_000L, frames.targetPosUs[5])
        assertEquals(90f, frames.posX[9], 0.01f)
        // The span's end is exclusive: the last frame has the layer's slot reset.
        assertEquals(listOf(0f, 0f, 100f, 0f, 0f, 0L), frames.slot(10, 0))
    }

    @Test
    fun aChildFollowsItsParentsKeyframedTransform() {
        val parent = layer("p", duration = 2000L).copy(
            posX = 100f, posY = 50f, scale = 200f,
            keyframes = mapOf("rotationAngle" to listOf(Keyframe(0L, 0f), Keyframe(1000L, 90f)))
        )
        val child = layer("c", duration = 2000L).copy(posX = 10f, scale = 50f, rotationAngle = 5f, parentLayerId = "p")
        // At 1 fps over 1000 ms there are frames at 0 and 1000 ms, with the child at index 1.
        val frames = bake(listOf(parent, child), listOf("p", "c"), 1000L, 1)

        // The child's offset of 10 is doubled by the parent's 200 % scale to 20, giving x 120.
        // Scale is 50 × 2 = 100 and rotation is 5 + 0.
        assertEquals(listOf(120f, 50f, 100f, 5f), frames.slot(0, 1, 2).take(4))
        // At 1000 ms the parent is turned 90°, so the offset (20, 0) becomes (0, 20) from (100,
        // 50). That gives (100, 70) and a rotation of 95.
        val turned = frames.slot(1, 1, 2)
        assertEquals(100f, turned[0].toFloat(), 0.01f)
        assertEquals(70f, turned[1].toFloat(), 0.01f)
        assertEquals(listOf(100f, 95f), turned.subList(2, 4))
    }

    @Test
    fun nestedCompositionsMapTheirTimeAndComposeTheirTransforms() {
        val leaf = layer("leaf", start = 1000L, duration = 2000L).copy(posX = 20f)
        val inner = layer("inner", duration = 4000L).copy(posY = 10f, isComposition = true, nestedLayers = listOf(leaf))
        val outer = layer("outer", start = 1000L, duration = 4000L).copy(
            speed = 2f, posX = 100f, scale = 50f, opacityVal = 50f, isComposition = true, nestedLayers = listOf(inner)
        )
        // At 2 fps frames are 500 ms apart. Only the leaf's id is requested, so each frame has a
        // single slot.
        val frames = bake(listOf(outer), listOf("leaf"), 3000L, 2)

        // At twice the speed the leaf's 1000..3000 inside plays at 1500..2500 on the timeline.
        assertEquals(0f, frames.opacity[2])
        // Offsets inside the half-size composition are halved: (100, 0) + (20, 10) / 2.
        assertEquals(listOf(110f, 5f, 50f, 0f, 50f, 0L), frames.slot(3, 0))
        // Frame 4 is 2000 ms on the timeline, which is 2000 inside the composition and 1000 into
        // the leaf.
        assertEquals(1_000_000L, frames.targetPosUs[4])
        // Frame 5 is 2500 ms, which is 3000 inside the composition, where the leaf's span ends.
        assertEquals(0f, frames.opacity[5])
    }

    @Test
    fun aNestedLayersKeyframesRunInItsCompositionsTime() {
        // 1000 in the composition that starts at 1000 on the timeline is 2000 there.
        val child = layer("c", duration = 2000L).copy(keyframes = mapOf("posX" to listOf(Keyframe(0L, 0f), Keyframe(2000L, 100f))))
        val comp = layer("comp", start = 1000L, duration = 2000L).copy(isComposition = true, nestedLayers = listOf(child))
        // Frame 2 at 1 fps is 2000 ms on the timeline. It lies halfway through the keyframes from
        // 0 to 2000, which gives 50.
        assertEquals(50f, bake(listOf(comp), listOf("c"), 3000L, 1).posX[2], 0.01f)
    }

    @Test
    fun transitionsWidenTheFramesInWhichTheirClipsAreDrawn() {
        val outgoing = layer("a").copy(transitionId = "fade", transitionDurationMs = 400L, isOutgoing = true)
        val incoming = layer("b", start = 1000L).copy(
            incomingTransitionId = "fade", incomingTransitionDurationMs = 400L, incomingTransitionAlignment = 2
        )
        // At 10 fps frames are 100 ms apart. Clip a is index 0 and b is index 1.
        val frames = bake(listOf(outgoing, incoming), listOf("a", "b"), 2000L, 10)
        val opacity = { frame: Int, index: Int -> frames.slot(frame, index, 2)[4] }

        // Centred on the cut, the outgoing clip stays 200 ms longer; the incoming one, aligned
        // before the cut, comes in 400 ms early and plays its media from there.
        assertEquals(listOf(100f, 0f), listOf(opacity(11, 0), opacity(12, 0)))
        // The incoming clip starts at 1000 − 400 = 600 ms, which is frame 6.
        assertEquals(listOf(0f, 100f), listOf(opacity(5, 1), opacity(6, 1)))
        // Frame 7 is 700 ms, 100 ms after the early start, so the media is at 100 ms.
        assertEquals(100_000L, frames.slot(7, 1, 2)[5])
    }
}
