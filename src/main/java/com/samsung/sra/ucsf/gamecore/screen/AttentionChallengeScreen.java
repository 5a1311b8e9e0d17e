/*
 * Spawns non-overlapping balls in a zero-gravity Box2D world, flags the first few as running, and
 * drives them through four timed phases. In order, running balls start flapping, then stop
 * flapping, then every ball is launched, then every ball stops, one ball is stunned and a result
 * bundle is sent. advancePhase takes the next schedule entry and posts it to a main-looper
 * handler, whose callback sets the phase timeout. render counts elapsed time and calls
 * advancePhase again when that timeout is reached. create must run before render, and it requests
 * the first phase itself.
 */
package com.samsung.sra.ucsf.gamecore.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.samsung.sra.ucsf.gamecore.callback.BundleCallback;
import com.samsung.sra.ucsf.gamecore.data.set.AttentionChallengeTrial;
import com.samsung.sra.ucsf.gamecore.scene.physics.Ball;
import com.samsung.sra.ucsf.gamecore.scene.physics.Walls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AttentionChallengeScreen extends ApplicationAdapter {

  /**
   * Sprites built from these names are handed, in this order, to every Ball.
   */
  private static final String[] STYLE_NAMES = new String[]{"default", "blinking", "highlight"};

  private final AttentionChallengeTrial trial;
  private final Handler handler;
  /**
   * One entry is consumed per advancePhase call; once it is exhausted, no further phases start.
   */
  private final Iterator<Map.Entry<Integer, Long>> schedule;
  /**
   * Set only by PhaseCallback; zero or negative means no timed advance is pending.
   */
  private long timeoutMillis;
  private long elapsedMillis;

  /**
   * Frame time not yet spent on a physics step, carried over between frames.
   */
  private float accumulator = 0;
  private Stage stage;
  private World world;
  private Walls arena;
  private TextureAtlas atlas;
  private BundleCallback resultListener;
  private final List<Ball> stimuli = new ArrayList<>();
  /**
   * When non-null, render draws the physics bodies over the stage.
   */
  private Box2DDebugRenderer debugRenderer = null;

  /**
   * durations needs at least three entries, giving the lengths of phases 1001, 2002 and 3003 in
   * that order.
   */
  public AttentionChallengeScreen(AttentionChallengeTrial t, long[] durations) {
    trial = t;
    // Phase message codes mapped to how long each phase lasts; the last phase never times out.
    Map<Integer, Long> schedule = new LinkedHashMap<>(4);
    schedule.put(1001, durations[0]);
    schedule.put(2002, durations[1]);
    schedule.put(3003, durations[2]);
    schedule.put(4004, -1L);
    // Phase messages are handled on the main looper, so PhaseCallback resets elapsedMillis and
    // timeoutMillis from that thread, holding the screen's lock as render does while it steps
    // the world.
    handler = new Handler(Looper.getMainLooper(), new PhaseCallback());
    // LinkedHashMap keeps insertion order, so phases are visited 1001, 2002, 3003, 4004.
    this.schedule = schedule.entrySet().iterator();
  }

  @Override public void create() {

    Box2D.init();
    ScreenViewport viewport = new ScreenViewport();
    // At 0.1 world units per pixel, a 1080 px wide screen is 108 units wide, so the stimulus
    // radius is scaled by the same 0.1 below.
    viewport.setUnitsPerPixel(0.1f);
    stage = new Stage(viewport);
    stage.getViewport().apply();
    // Zero gravity, so balls move only by the velocities given to them.
    world = new World(Vector2.Zero, true);
    arena = new Walls(world, stage.getViewport());

    float radius = trial.getStimuliRadius() * 0.1f;
    atlas = new TextureAtlas("gdx-atlas-attention.txt");
    Sprite[] stimuliStyles = SpriteFactory.createSprites(atlas, STYLE_NAMES, radius);

    // Stimuli must exist before the first phase message is handled, because that handler iterates
    // over them.
    spawnStimuli(stimuliStyles, radius);
    advancePhase();
  }

  @Override public void resize(int width, int height) {
    stage.getViewport().update(width, height, true);
    // The walls are rebuilt because the viewport's world size changes with the window size.
    arena.rebuild();
  }

  @Override public synchronized void render() {

    Gdx.gl.glEnable(GL20.GL_BLEND);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    Gdx.gl.glDisable(GL20.GL_BLEND);

    stage.act(Gdx.graphics.getDeltaTime());

    // Fixed-step physics, at most one step per frame
    final float stepTime = 1 / 60f;
    // Delta is capped at 0.25 s. At 30 fps each frame adds about 0.033 s, but one step removes
    // only 0.0167 s, so physics runs at half real time and the surplus stays in the accumulator.
    accumulator += Math.min(Gdx.graphics.getDeltaTime(), 1 / 4f);
    if (accumulator >= stepTime) {
      accumulator -= stepTime;
      // Box2D step with 6 velocity and 10 position iterations.
      world.step(stepTime, 6, 10);
    }

    // Speeds are capped every frame, including frames that took no physics step.
    for (Ball ball : stimuli) {
      ball.limitSpeed();
    }

    stage.draw();
    if (debugRenderer != null) {
      debugRenderer.render(world, stage.getCamera().combined);
    }

    // The compound assignment truncates to long: a 1/60 s frame adds 16 ms, so a 2000 ms phase
    // ends after 125 such frames.
    elapsedMillis += (1000 * Gdx.graphics.getDeltaTime());
    // A non-positive timeout, such as the -1 of the last phase, never advances. The timeout is
    // cleared until the next phase's message sets it, so frames before that advance no further.
    if ((timeoutMillis > 0) && (elapsedMillis >= timeoutMillis)) {
      timeoutMillis = 0;
      advancePhase();
    }
  }

  @Override public void dispose() {
    // Drops queued phase messages so the callback cannot touch the world or stimuli after they are
    // disposed.
    handler.removeCallbacksAndMessages(null);
    stage.dispose();
    world.dispose();
    atlas.dispose();
    stimuli.clear();
    if (debugRenderer != null) {
      debugRenderer.dispose();
    }
  }

  public void setResultListener(BundleCallback listener) {
    this.resultListener = listener;
  }

  /**
   * Only posts the phase message; its effects apply later on the main looper, inside
   * PhaseCallback.
   */
  private void advancePhase() {
    if (!schedule.hasNext()) {
      return;
    }
    Map.Entry<Integer, Long> phase = schedule.next();
    handler.obtainMessage(phase.getKey(), phase.getValue()).sendToTarget();
  }

  /**
   * Rejection sampling keeps each center at least one radius from every edge and from other balls.
   * With 3 targets the counter drops to 2, 1, 0 for the first three balls, which are set running,
   * and to -1 for the fourth.
   */
  private void spawnStimuli(Sprite[] stimuliStyles, float radius) {

    final Random random = new Random();
    final float xMax = stage.getViewport().getWorldWidth() - radius;
    final float yMax = stage.getViewport().getWorldHeight() - radius;

    int runningStimuliCount = trial.getNumberOfTargets();
    while (stimuli.size() < trial.getNumberOfStimuli()) {
      float x = randomCoordinate(random, radius, xMax);
      float y = randomCoordinate(random, radius, yMax);

      boolean overlap = false;
      for (Ball ball : stimuli) {
        if (overlaps(x, y, radius, ball.getX(), ball.getY(), radius)) {
          overlap = true;
          break;
        }
      }
      if (!overlap) {
        Ball stimulus = new Ball(world, stimuliStyles, x, y, radius, trial.getStimuliSpeed());
        if (--runningStimuliCount >= 0) {
          stimulus.setRunning(true);
        }
        stimuli.add(stimulus);
        stage.addActor(stimulus);
      }
    }
  }

  /**
   * Draws random stimuli until one's running flag equals findTarget, returning a running ball when
   * true and a non-running one when false.
   */
  private Ball pickStimulusByTarget(boolean findTarget) {
    Random random = new Random();
    while (true) {
      Ball stimulus = stimuli.get(random.nextInt(stimuli.size()));
      if (stimulus.isRunning() == findTarget) {
        return stimulus;
      }
    }
  }

  /**
   * Uniform in [rangeMin, rangeMax): with min 2, max 10 and nextFloat 0.5, the result is 6.
   */
  private static float randomCoordinate(Random random, float rangeMin, float rangeMax) {
    return ((random.nextFloat() * (rangeMax - rangeMin)) / 1) + rangeMin;
  }

  @NonNull private Bundle createResultBundle() {
    Bundle bundle = new Bundle();
    bundle.putLong("RESULT_BUNDLE_TIMESTAMP_FINISH", System.currentTimeMillis());
    return bundle;
  }

  /**
   * Squared distances avoid a square root, and touching circles count as overlapping: centers 5
   * apart with radii 2.5 give 25 <= 25.
   */
  private static boolean overlaps(float x1, float y1, float r1, float x2, float y2, float r2) {
    float distanceSquared = ((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2));
    float radiiSumSquared = (r1 + r2) * (r1 + r2);
    return distanceSquared <= radiiSumSquared;
  }

  class PhaseCallback implements Handler.Callback {
    @Override public boolean handleMessage(Message msg) {
      synchronized (AttentionChallengeScreen.this) {
        elapsedMillis = 0;
        // The Long duration posted from the schedule; -1 for the final phase.
        timeoutMillis = (Long) msg.obj;
        switch (msg.what) {
          case 1001:
            for (Ball stimulus : stimuli) {
              if (stimulus.isRunning()) {
                stimulus.startFlapping();
              }
            }
            break;
          case 2002:
            for (Ball stimulus : stimuli) {
              if (stimulus.isRunning()) {
                stimulus.stopFlapping();
              }
            }
            break;
          case 3003:
            for (Ball stimulus : stimuli) {
              stimulus.launch();
            }
            break;
          case 4004:
            for (Ball stimulus : stimuli) {
              stimulus.stop();
            }
            pickStimulusByTarget(trial.isTarget()).setStunned(true);
            if (resultListener != null) {
              resultListener.onResult(createResultBundle());
            }
            break;
          // Unknown codes return false, leaving the message unhandled.
          default:
            return false;
        }
        return true;
      }
    }
  }
}
