/*
 * Exercises ThreadController, WorkerDeamon, the chain runnables and the animators under
 * Robolectric. Worker threads are steered with latches, with thread states polled through WaitFor,
 * and with monitors held by the test so that a job arrives at a chosen moment. Work posted to the
 * main thread only runs when ShadowLooper is idled, so each UI assertion follows an idle call.
 * Each test builds its own objects, except the WorkerDeamon test, which goes through static
 * methods.
 */
package libs.warptec.Controllers;

import static libs.warptec.TestServer.WaitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import libs.warptec.Animation.AlphaAnimator;
import libs.warptec.Animation.TouchFeedback;
import libs.warptec.Animation.XYAnimator;
import libs.warptec.ChainRunnables.CRGarbageCollect;
import libs.warptec.ChainRunnables.CRPause;
import libs.warptec.ChainRunnables.CRSetBackgroundDrawable;
import libs.warptec.ChainRunnables.CRSetText;
import libs.warptec.ChainRunnables.CRShowToast;
import libs.warptec.ChainRunnables.ChainRunnable;
import libs.warptec.Helpers.BackgroundOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * E6: the background runners and the small UI helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RunnersTest
{
	@Test
	public void ThreadControllerRunsHighPriorityFirstAndAbortsTheRest() throws Exception
	{
		ThreadController tc = new ThreadController();
		List<String> order = new CopyOnWriteArrayList<String>();
		// gate keeps the first job running inside the worker, and started reports that the worker
		// has taken it, so the next jobs wait in the queue instead of running at once.
		CountDownLatch gate = new CountDownLatch(1), started = new CountDownLatch(1);
		tc.AddRunnable(() -> { started.countDown(); try { gate.await(); } catch (InterruptedException e) { } order.add("first"); });
		// Without this wait the first job might still be queued, and the high-priority job could
		// then run before it.
		started.await();
		Runnable normal = () -> order.add("normal");
		tc.AddRunnable(normal);
		// The same Runnable instance is already queued, so the second add returns false and
		// "normal" runs only once.
		assertFalse(tc.AddRunnable(normal));
		// This job is queued behind "normal" but must run ahead of it, which gives the order
		// first, high, normal once the gate opens.
		tc.AddRunnableHighPriority(() -> order.add("high"));
		gate.countDown();
		// The test requires IsRunning to be false as well, so the worker has finished before the
		// list is read.
		assertTrue(WaitFor(() -> order.size() == 3 && !tc.IsRunning()));
		assertEquals(List.of("first", "high", "normal"), order);

		// hold keeps the worker busy, so the "aborted" job is still waiting in the queue when
		// AbortAll is called.
		CountDownLatch hold = new CountDownLatch(1);
		tc.AddRunnable(() -> { try { hold.await(); } catch (InterruptedException e) { } });
		tc.AddRunnable(() -> order.add("aborted"));
		tc.AbortAll();
		hold.countDown();
		// Success here means nothing happens, so there is no condition to wait for; the fixed
		// sleep gives any leftover job time to run, and a size of three shows the queued job was
		// dropped.
		Thread.sleep(300);
		assertEquals(3, order.size());
	}

	@Test
	public void ThreadControllerRunsWorkAddedAsItsWorkerEndsAndAnAbortedWorkerTakesNoMore() throws Exception
	{
		ThreadController tc = new ThreadController();
		// A one-element array lets the lambda hand the worker thread back to the test thread.
		Thread[] worker = new Thread[1];
		List<String> ran = new CopyOnWriteArrayList<String>();
		tc.AddRunnable(() -> worker[0] = Thread.currentThread());
		// TIMED_WAITING marks the worker after its only job, waiting a limited time for more work.
		assertTrue(WaitFor(() -> worker[0] != null && worker[0].getState() == Thread.State.TIMED_WAITING));
		// Holding the controller's monitor stops the worker between the end of its timed wait and
		// its exit, so the job added below arrives in that gap and must still run.
		synchronized (tc)
		{
			// the worker has found the queue empty and waits for the lock
			WaitFor(() -> worker[0].getState() != Thread.State.TIMED_WAITING);
			tc.AddRunnable(() -> ran.add("late"));
		}
		assertTrue(WaitFor(() -> ran.size() == 1));

		CountDownLatch gate = new CountDownLatch(1), after = new CountDownLatch(1);
		// This is cleared so the wait below sees the thread that takes the next job, not the old
		// one.
		worker[0] = null;
		tc.AddRunnable(() -> { worker[0] = Thread.currentThread(); try { gate.await(); } catch (InterruptedException e) { } });
		// WAITING without a timeout means the worker is blocked in gate.await inside the job.
		assertTrue(WaitFor(() -> worker[0] != null && worker[0].getState() == Thread.State.WAITING));
		Thread aborted = worker[0];
		tc.AbortAll();
		// The aborted worker is still blocked on gate, so this job can only reach ran through a
		// new worker, before the gate opens.
		tc.AddRunnable(() -> { ran.add("after abort"); try { after.await(); } catch (InterruptedException e) { } });
		assertTrue(WaitFor(() -> ran.size() == 2));
		gate.countDown();
		aborted.join(5000);
		// The aborted thread has ended, but the newer worker is still blocked on after, so
		// IsRunning must stay true.
		assertTrue(tc.IsRunning());
		after.countDown();
		assertTrue(WaitFor(() -> !tc.IsRunning()));
		assertEquals(List.of("late", "after abort"), ran);
	}

	@Test
	public void WorkerDeamonPutsHighPriorityJobsFirst() throws Exception
	{
		List<String> order = new CopyOnWriteArrayList<String>();
		CountDownLatch gate = new CountDownLatch(1);
		// The loop keeps the job blocking even if an interrupt ends await early, so it occupies
		// the shared worker until the gate is opened.
		WorkerDeamon.addRunnable(() -> { while (gate.getCount() > 0) try { gate.await(); } catch (InterruptedException e) { } }, WorkerDeamon.kPriorityNormal);
		WorkerDeamon.finishedAddingJobs();
		// A count of zero means the blocking job has left the queue and is running.
		assertTrue(WaitFor(() -> WorkerDeamon.countOfJobs() == 0));
		// This method reference was never queued, and the gate is opened only inside the
		// synchronized block below.
		WorkerDeamon.removeRunnable(gate::countDown);
		WorkerDeamon.addRunnable(() -> order.add("normal"), WorkerDeamon.kPriorityNormal);
		// Once the gate opens, the worker finishes its job and blocks on the WorkerDeamon class
		// monitor while taking the next job, which is the BLOCKED state awaited below. The
		// high-priority job is added during that block, so it must end up ahead of "normal".
		synchronized (WorkerDeamon.class)
		{
			// the high-priority job comes as the worker takes the head
			gate.countDown();
			assertTrue(WaitFor(() -> WorkerDeamon.instance().getState() == Thread.State.BLOCKED));
			WorkerDeamon.addRunnable(() -> order.add("high"), WorkerDeamon.kPriorityHigh);
		}
		assertTrue(WaitFor(() -> order.size() == 2));
		assertEquals(List.of("high", "normal"), order);
	}

	@Test
	public void ChainHelpersShowToastSetTextAndPauseStopsTheChain() throws Exception
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		// CRShowToast needs a current activity before any toast runs.
		CRShowToast.SetCurrentActivity(activity);
		boolean[] next = new boolean[1];
		CRShowToast toast = new CRShowToast("Saved");
		toast.addNextRunnable(new ChainRunnable() {
			@Override
			public void run() { next[0] = true; }
		});
		toast.run();
		View box = new View(activity);
		CRSetBackgroundDrawable background = new CRSetBackgroundDrawable(box);
		// Result is set by hand, and the step before it is expected to leave it in place, so the
		// view still turns red.
		background.Result = new ColorDrawable(Color.RED);
		CRGarbageCollect noResult = new CRGarbageCollect();
		noResult.addNextRunnable(background);
		noResult.run();
		// The toast and the background change are posted to the main thread and only take effect
		// when it is idled.
		ShadowLooper.idleMainLooper();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(next[0]);
		assertEquals(Color.RED, ((ColorDrawable) box.getBackground()).getColor());

		TextView text = new TextView(activity);
		activity.setContentView(text);
		// Result and Success must be set before super.run(), because that call hands control to
		// the next runnables in the chain.
		ChainRunnable source = new ChainRunnable() {
			@Override
			public void run()
			{
				Result = "from chain";
				Success = true;
				super.run();
			}
		};
		// Both CRSetText and CRPause follow source. The pause receives the same Result, but the
		// test expects the runnable after it never to run.
		CRPause pause = new CRPause(10);
		List<Object> after = new ArrayList<Object>();
		source.addNextRunnable(new CRSetText(text));
		source.addNextRunnable(pause);
		pause.addNextRunnable(new ChainRunnable() {
			@Override
			public void run() { after.add(this); }
		});
		source.run();
		ShadowLooper.idleMainLooper();
		assertEquals("from chain", text.getText().toString());
		assertEquals("from chain", pause.Result);
		assertTrue(after.isEmpty());
	}

	@Test
	public void AnimatorsShowHideAndRestore() throws Exception
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		RelativeLayout master = new RelativeLayout(activity);
		activity.setContentView(master);
		View child = new View(activity);
		boolean[] done = new boolean[2];
		// Appear is run at once, while hide is only built here; 50 ms of idling attaches the child
		// and makes it visible.
		new XYAnimator(master, child, XYAnimator.kViewAnimationTypeAppear, XYAnimator.kScreenBorderBottom).run();
		XYAnimator hide = new XYAnimator(master, child, XYAnimator.kViewAnimationTypeDisappear, XYAnimator.kScreenBorderLeft, () -> done[0] = true);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertEquals(master, child.getParent());
		assertEquals(View.VISIBLE, child.getVisibility());
		hide.run();
		// One second lets the disappear animation finish; the child is then removed from master
		// and the finish runnable has set done[0].
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(done[0]);
		assertEquals(null, child.getParent());

		View fade = new View(activity);
		master.addView(fade);
		AlphaAnimator out = new AlphaAnimator(fade, AlphaAnimator.kViewAnimationTypeDisappear);
		out.AnimationFinishRunnable = () -> done[1] = true;
		out.run();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(done[1]);
		// The alpha disappearance leaves the view in the layout but INVISIBLE, unlike the XY
		// disappearance, which removes it.
		assertEquals(View.INVISIBLE, fade.getVisibility());

		// The touch colour shows at once, and after 300 ms the given colour returns.
		new TouchFeedback(fade, Color.YELLOW, Color.BLUE);
		assertEquals(Color.YELLOW, ((ColorDrawable) fade.getBackground()).getColor());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(Color.BLUE, ((ColorDrawable) fade.getBackground()).getColor());
		BackgroundOption background = new BackgroundOption();
		background.setView(fade);
		background.setBackgroundColor(Color.GREEN);
		// With a BackgroundOption the restored colour is the option's green, not a plain colour
		// argument.
		new TouchFeedback(fade, Color.YELLOW, background);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(Color.GREEN, ((ColorDrawable) fade.getBackground()).getColor());
	}
}
