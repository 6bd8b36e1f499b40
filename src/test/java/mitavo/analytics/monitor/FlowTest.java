/*
 * Checks that a flow records each move between waypoints as a transition keyed by the previous and
 * next names joined by an underscore, with an empty previous name for the first move. It also
 * checks that repeated moves are counted and their times summed, that a goal keeps the waypoints
 * that led to it, and that Reset starts afresh. A second test caps how many distinct transitions
 * are kept.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Transitions, goals, reset and the transition limit of a flow.
 */
public class FlowTest {
    private static TimeSpan At(long ms) {
        return TimeSpan.FromMilliseconds(ms);
    }

    @Test
    public void TransitionsGoalsAndResetFollowTheWaypoints() {
        Flow flow = new Flow("Checkout", At(0), new SettingsRestrictions());
        flow.AddWayPoint("Cart", At(1000));
        flow.AddWayPoint("Payment", At(3000));
        flow.AddWayPoint("Cart", At(4000));
        flow.AddWayPoint("Payment", At(7000));

        // Cart at 1000 to Payment at 3000 takes 2000 ms, and Cart at 4000 to Payment at 7000 takes
        // 3000 ms, giving two moves and 5000 ms.
        FlowTransition cartToPayment = flow.Transitions.get("Cart_Payment");
        assertEquals(2, cartToPayment.TotalTransitions);
        assertEquals(5000, cartToPayment.TotalTransitionTimeInMilliseconds);
        assertEquals(1, flow.Transitions.get("_Cart").TotalTransitions);
        assertEquals(1000, flow.Transitions.get("Payment_Cart").TotalTransitionTimeInMilliseconds);

        flow.AddGoal("Paid", At(8000));
        // Newest first: Payment at 7000 ran 1000 ms until the goal at 8000, and Cart at 4000 ran
        // 3000 ms until Payment.
        WaypointWithRuntime[] led = flow.Goals.get(0).Waypoints;
        assertEquals(4, led.length);
        assertEquals("Payment", led[0].Waypoint.Name);
        assertEquals(1000, led[0].Runtime.getMilliSeconds());
        assertEquals("Cart", led[1].Waypoint.Name);
        assertEquals(3000, led[1].Runtime.getMilliSeconds());

        flow.Reset(At(9000));
        // After Reset at 9000 there is no previous waypoint, so this is a start transition of 500
        // ms, and the next goal sees only this waypoint.
        flow.AddWayPoint("Payment", At(9500));
        assertEquals(500, flow.Transitions.get("_Payment").TotalTransitionTimeInMilliseconds);
        flow.AddGoal("Again", At(9600));
        assertEquals(1, flow.Goals.get(1).Waypoints.length);
    }

    @Test
    public void TransitionsPastTheLimitAreNotTracked() {
        SettingsRestrictions restrictions = new SettingsRestrictions();
        restrictions.MaxTransitionsInFlow.SetValue(2);
        Flow flow = new Flow("Checkout", At(0), restrictions);
        flow.AddWayPoint("Cart", At(1000));
        flow.AddWayPoint("Payment", At(2000));
        flow.AddWayPoint("Done", At(3000));

        // With a limit of 2, only _Cart and Cart_Payment are kept, and the third distinct move is
        // not recorded.
        assertEquals(2, flow.Transitions.size());
        assertNull(flow.Transitions.get("Payment_Done"));
    }
}
