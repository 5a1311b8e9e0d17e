/*
 * Draws a round menu indicator from a six-sprite set, picking sprites from the selected flag and
 * the actor's color alpha. MenuButton copies its own color in before each draw, so fades there
 * decide which sprites appear and how far the halo grows. The halo is drawn first and the body
 * after, so the body covers the halo's middle.
 */
package com.samsung.sra.ucsf.gamecore.scene.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class Indicator extends Actor {

    private final Sprite[] sprites;
    private final boolean allowHighlight;
    /**
     * Largest halo growth seen since alpha last reached zero. A current value below it means the
     * indicator is fading out rather than in.
     */
    private float maxAlpha = 0f;
    private boolean selected;

    Indicator(Sprite[] sprites, boolean allowHighlight) {

        this.sprites = sprites;
        this.allowHighlight = allowHighlight;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {

        super.draw(batch, parentAlpha);

        boolean drawShadow = false;
        if (getColor().a > 0) {
            drawShadow = true;
        }
        float amount = 40;
        // Halo growth scales with alpha. At alpha 0.5 it is 20 units, so the halo extends 10 units
        // past each edge.
        float curAlpha = amount * getColor().a;
        maxAlpha = curAlpha > maxAlpha ? curAlpha : maxAlpha;

        drawHighlight(batch, drawShadow, curAlpha);

        drawBody(batch, drawShadow);

        // Resetting the peak once fully transparent means the next fade is compared only with
        // itself.
        if (!drawShadow) {
            maxAlpha = 0f;
        }
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    private void drawHighlight(Batch batch, boolean drawShadow, float curAlpha) {
        Sprite p = null;
        if (selected && allowHighlight) {
            p = sprites[0];
        } else if (!selected && drawShadow) {
            p = sprites[1];
            // While fading out, the glow follows the color alpha. While fading in, it stays opaque
            // and only its size grows.
            if (maxAlpha > curAlpha) {
                p.setAlpha(getColor().a);
            } else {
                p.setAlpha(1f);
            }
        }

        if (p == null) {
            return;
        }
        Gdx.gl.glEnable(GL20.GL_BLEND);
        p.setOriginBasedPosition(this.getX(), this.getY());
        p.setBounds(this.getX() - (curAlpha/2), this.getY() - (curAlpha/2), this.getWidth() + curAlpha, this.getHeight() + curAlpha);
        p.draw(batch);
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    private void drawBody(Batch batch, boolean drawShadow) {
        Sprite p;

        if (selected) {
            p = sprites[3];
        } else if (drawShadow) {
            p = sprites[4];
        } else {
            p = sprites[5];
            // Shadow sprite offset 6 right and 6 down, drawn before sprite 2 so the body sits on
            // top of it.
            p.setOriginBasedPosition(this.getX(), this.getY());
            p.setBounds(this.getX() + 6, this.getY() + -6.0f, this.getWidth(), this.getHeight());
            p.draw(batch);
            p = sprites[2];
        }

        p.setOriginBasedPosition(this.getX(), this.getY());
        p.setBounds(this.getX(), this.getY(), this.getWidth(), this.getHeight());
        p.draw(batch);
    }
}
