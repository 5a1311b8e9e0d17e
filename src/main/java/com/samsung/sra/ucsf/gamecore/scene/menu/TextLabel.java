package com.samsung.sra.ucsf.gamecore.scene.menu;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Draws a single line of text with a fixed font.
 */
public class TextLabel extends Actor {

    private final BitmapFont font;
    private final GlyphLayout layout;

    /**
     * The text is laid out only once, so changing it needs a new label.
     */
    TextLabel(String text, BitmapFont font) {
        // Save the font
        this.font = font;
        this.layout = new GlyphLayout();

        // Lay out the text once
        layout.setText(this.font, text);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
        // y is the top of the text, not its baseline.
        font.draw(batch, layout, getX(), getY());
    }

    Vector2 getTextSize() {
        // A new vector is allocated on each call.
        return new Vector2(layout.width, layout.height);
    }
}
