/*
 * Holds a fixed set of arguments and, when called with a Composer and an Int, runs
 * timelinePanelLambda with them. It implements Function2<Composer, Int, Unit>, so it can be passed
 * wherever a callback of that shape is expected. Each call forwards every stored field in
 * constructor order, with the composer and the int appended last.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * All fields are val and are set once at construction. Their order mirrors timelinePanelLambda's
 * parameter list, so adding, removing or reordering one means changing the constructor, the call
 * below and that function together. Nullable fields are forwarded as they are, so deciding what a
 * null means is left to timelinePanelLambda.
 */
class TimelinePanelLambda4(val firstLong: Long, val secondLong: Long, val firstList: List<Int>?, val firstFloat: Float, val firstFlag: Boolean, val firstCallback: Function1<TimelineLayer, Unit>?, val secondCallback: Function1<TimelineLayer, Unit>?, val firstBiCallback: Function2<TimelineLayer, Long, Unit>?, val secondBiCallback: Function2<ClipSegment, Long, Unit>?, val thirdBiCallback: Function2<TimelineLayer, Long, Unit>?, val thirdCallback: Function1<TimelineTrack, Unit>?, val fourthCallback: Function1<TimelineTrack, Unit>?, val fourthBiCallback: Function2<TimelineTrack, String, Unit>?, val firstText: String?, val secondList: List<String>?, val secondFlag: Boolean, val fifthCallback: Function1<String?, Unit>?, val firstAction: Function0<Unit>?, val thirdFlag: Boolean, val secondAction: Function0<Unit>?, val scrollState: ScrollState?, val fourthFlag: Boolean, val secondText: String?, val fifthFlag: Boolean, val triCallback: Function3<String, String, TimelineAudioCategory, Unit>?, val thirdText: String?, val thirdList: List<String>?, val sixthCallback: Function1<TimelineTrack, Unit>?, val seventhCallback: Function1<TimelineLayer, Unit>?, val mapping: Map<TimeRange, String>?, val fourthText: String?, val viewMode: TimelineViewMode?, val thirdAction: Function0<Unit>?, val fifthBiCallback: Function2<String, String, Unit>?, val sixthBiCallback: Function2<String, String, Unit>?, val seventhBiCallback: Function2<String, String, Unit>?, val eighthBiCallback: Function2<String, Long, Unit>?, val eighthCallback: Function1<String, Unit>?, val ninthBiCallback: Function2<String, Long, Unit>?, val fifthText: String?, val fourthList: List<TimeRange>?, val sixthFlag: Boolean, val secondFloat: Float, val ninthCallback: Function1<Boolean, Unit>?, val tenthCallback: Function1<Long, Unit>?, val modifier: Modifier?, val firstInt: Int, val secondInt: Int, val thirdInt: Int, val fourthInt: Int, val fifthInt: Int, val sixthInt: Int, val seventhInt: Int) : Function2<Composer, Int, Unit> {
    // Neither argument is inspected here; both go to the end of the forwarded argument list, after
    // the stored fields.
    override fun invoke(composer: Composer, i: Int) {
        // The call is positional, and many neighbouring parameters share a type, such as three
        // Function2<String, String, Unit> callbacks and seven trailing Ints. Swapping two of them
        // would still compile, so their order has to be checked by hand.
        timelinePanelLambda(this.firstLong, this.secondLong, this.firstList, this.firstFloat, this.firstFlag, this.firstCallback, this.secondCallback, this.firstBiCallback, this.secondBiCallback, this.thirdBiCallback, this.thirdCallback, this.fourthCallback, this.fourthBiCallback, this.firstText, this.secondList, this.secondFlag, this.fifthCallback, this.firstAction, this.thirdFlag, this.secondAction, this.scrollState, this.fourthFlag, this.secondText, this.fifthFlag, this.triCallback, this.thirdText, this.thirdList, this.sixthCallback, this.seventhCallback, this.mapping, this.fourthText, this.viewMode, this.thirdAction, this.fifthBiCallback, this.sixthBiCallback, this.seventhBiCallback, this.eighthBiCallback, this.eighthCallback, this.ninthBiCallback, this.fifthText, this.fourthList, this.sixthFlag, this.secondFloat, this.ninthCallback, this.tenthCallback, this.modifier, this.firstInt, this.secondInt, this.thirdInt, this.fourthInt, this.fifthInt, this.sixthInt, this.seventhInt, composer, i)
    }
}
