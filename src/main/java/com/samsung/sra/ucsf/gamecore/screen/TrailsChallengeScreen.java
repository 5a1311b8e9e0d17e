/*
 * Shows each trial node as a button placed by percentage screen coordinates and checks that
 * touches select the nodes in list order. Every touch is recorded as a click pairing the expected
 * node with the node actually hit, or null. Only a correct, unselected node advances the index.
 * When the last node is selected, the listener receives a bundle with the finish time and all
 * clicks. create registers this screen as the input processor, and only touchDown acts on input.
 */
package com.samsung.sra.ucsf.gamecore.screen;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.samsung.sra.ucsf.gamecore.callback.BundleCallback;
import com.samsung.sra.ucsf.gamecore.data.result.TrailsChallengeClick;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeTrial;
import com.samsung.sra.ucsf.gamecore.data.set.TrailsChallengeTrialNode;
import com.samsung.sra.ucsf.gamecore.scene.menu.MenuButton;

import java.util.ArrayList;

public class TrailsChallengeScreen extends ApplicationAdapter implements InputProcessor {

  /**
   * Passed to every MenuButton in this order.
   */
  private static final String[] TILE_SPRITE_NAMES =
      new String[]{"background_last", "background_error", "foreground_default",
          "foreground_selected", "foreground_error", "foreground_shadow"};

  private Stage stage;
  private TextureAtlas atlas;
  private BitmapFont font;
  private BundleCallback resultListener;
  /**
   * Number of nodes correctly selected so far; it equals the node count once the trial is done.
   */
  private int nextNodeIndex = 0;
  /**
   * Every touch in order, including misses and wrong or repeated hits.
   */
  private final ArrayList<TrailsChallengeClick> clicks = new ArrayList<>();
  private TrailsChallengeTrial trial;

  public TrailsChallengeScreen(TrailsChallengeTrial t) {
    trial = t;
  }

  @Override public void create() {

    // Touches come here rather than to the stage, so hits are resolved manually in touchDown.
    Gdx.input.setInputProcessor(this);
    stage = new Stage(new ScreenViewport());

    float radius = trial.getNodeRadius();
    atlas = new TextureAtlas("gdx-atlas-trails.txt");
    FreeTypeFontGenerator fontGenerator =
        new FreeTypeFontGenerator(Gdx.files.internal("Roboto-Medium.ttf"));
    FreeTypeFontGenerator.FreeTypeFontParameter fontParameters =
        new FreeTypeFontGenerator.FreeTypeFontParameter();
    // Font size is the radius truncated to whole pixels, so a radius of 40.7 gives 40.
    fontParameters.size = (int) radius;
    font = fontGenerator.generateFont(fontParameters);
    fontGenerator.dispose();
    Sprite[] tileSprites = SpriteFactory.createSprites(atlas, TILE_SPRITE_NAMES, radius);
    buildNodes(tileSprites, font, radius);
  }

  @Override public void resize(int width, int height) {
    stage.getViewport().update(width, height, true);
  }

  @Override public void render() {

    Gdx.gl.glEnable(GL20.GL_BLEND);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    Gdx.gl.glDisable(GL20.GL_BLEND);

    stage.act(Gdx.graphics.getDeltaTime());
    stage.draw();
  }

  @Override public void dispose() {
    stage.dispose();
    atlas.dispose();
    font.dispose();
  }

  @Override public boolean keyDown(int keycode) {
    return false;
  }

  @Override public boolean keyUp(int keycode) {
    return false;
  }

  @Override public boolean keyTyped(char character) {
    return false;
  }

  @Override public boolean touchDown(int screenX, int screenY, int pointer, int button) {

    if (nextNodeIndex >= trial.getNodes().size()) {
      return true;
    }
    TrailsChallengeTrialNode target = trial.getNodes().get(nextNodeIndex);
    // Converts the top-left screen origin to stage coordinates before hit testing.
    Vector2 touchPoint = stage.screenToStageCoordinates(new Vector2(screenX, screenY));
    // Only touchable actors are considered.
    Actor hit = stage.hit(touchPoint.x, touchPoint.y, true);

    // A touch that lands on no button is still logged, with a null actual node.
    if (!(hit instanceof MenuButton)) {
      clicks.add(new TrailsChallengeClick(target, null));
      return true;
    }
    // Reverses the percentage mapping of buildNodes: an actor at x 540 on a 1080 px wide screen
    // gives 50.
    TrailsChallengeTrialNode actual = new TrailsChallengeTrialNode(
        hit.getName(), hit.getX() * 100 / Gdx.graphics.getWidth(),
        hit.getY() * 100 / Gdx.graphics.getHeight());

    clicks.add(new TrailsChallengeClick(target, actual));

    // Wrong or already selected buttons leave the index unchanged.
    if (checkSelection(target, (MenuButton) hit)) {
      nextNodeIndex++;
      if (nextNodeIndex >= trial.getNodes().size()) {
        // Called without a null check, so the listener must be set before the last node is
        // reached.
        resultListener.onResult(createResultBundle());
      }
    }
    return true;
  }

  @Override public boolean touchUp(int screenX, int screenY, int pointer, int button) {
    return false;
  }

  @Override public boolean touchDragged(int screenX, int screenY, int pointer) {
    return false;
  }

  @Override public boolean mouseMoved(int screenX, int screenY) {
    return false;
  }

  @Override public boolean scrolled(int amount) {
    return false;
  }

  public void setResultListener(BundleCallback listener) {
    this.resultListener = listener;
  }

  private void buildNodes(Sprite[] tileSprites, BitmapFont font, float radius) {
    for (int i = 0; i < trial.getNodes().size(); i++) {

      TrailsChallengeTrialNode node = trial.getNodes().get(i);
      // Node coordinates are percentages of the screen: x 25 on a 1080 px wide screen gives 270
      // px.
      float x = (node.getX() / 100f) * Gdx.graphics.getWidth();
      float y = (node.getY() / 100f) * Gdx.graphics.getHeight();

      MenuButton button =
          new MenuButton(tileSprites, x, y, radius, node.getName(), i == 0, i == trial.getNodes().size() - 1, font);
      button.setName(node.getName());
      stage.addActor(button);
    }
  }

  /**
   * A button already selected only vibrates. A button whose name differs from the target pulses
   * and vibrates for 500 ms. A name match marks it selected and returns true.
   */
  private boolean checkSelection(TrailsChallengeTrialNode target, MenuButton actual) {
    if (actual.isSelected()) {
      Gdx.input.vibrate(500);
    } else if (!actual.getName().equals(target.getName())) {
      actual.pulse();
      Gdx.input.vibrate(500);
    } else {
      actual.setSelected(true);
      return true;
    }
    return false;
  }

  @NonNull public Bundle createResultBundle() {
    Bundle bundle = new Bundle();
    bundle.putLong("RESULT_BUNDLE_TIMESTAMP_FINISH", System.currentTimeMillis());
    // The clicks list itself is placed in the bundle.
    bundle.putParcelableArrayList("RESULT_BUNDLE_CLICKS", clicks);
    return bundle;
  }
}
