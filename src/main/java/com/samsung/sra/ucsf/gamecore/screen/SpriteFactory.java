/*
 * Creates one sprite per atlas region name, each sized to a square of side twice the radius,
 * returned in name order.
 */
package com.samsung.sra.ucsf.gamecore.screen;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

class SpriteFactory {

  static Sprite[] createSprites(TextureAtlas atlas, String[] spriteNames, float radius) {
    Sprite[] sprites = new Sprite[spriteNames.length];
    float diameter = 2 * radius;

    for (int i = 0; i < spriteNames.length; i++) {
      sprites[i] = atlas.createSprite(spriteNames[i]);
      sprites[i].setSize(diameter, diameter);
      // A centered origin makes rotation and scaling pivot on the circle's middle.
      sprites[i].setOrigin(radius, radius);
    }
    return sprites;
  }
}
