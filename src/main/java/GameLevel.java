/*
 * Runs one level. Each advance turns the player's horizontal progress into a distance score,
 * spawns enemies and fuel pickups from section tables once the player passes the last spawn point,
 * and applies boost and flight movement. It then resolves pickups and enemy hits, drains fuel
 * while boosting, and ends the level when fuel runs out or the map end is passed. processInput
 * turns key bits into boost power and launches, and collide reorders the sprite list around the
 * player. loadLevel must run before reset, and reset before the first advance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class GameLevel extends GameScene {
  /**
   * Time collected toward the next unit of fuel burn; burnFuel keeps the part left over.
   */
  public int fuelDrain;

  public Actor shadow;

  /**
   * Rows of x offset and height pairs, indexed by the same section numbers as enemySpawnTable.
   */
  public short[][] bulletSpawnTable;
  public Actor bulletTemplate;

  public Actor[] sortedSprites;

  public short[][] playerHitboxes;

  public HealthBar gauge;

  public TextPanel scoreBoard;

  /**
   * Rows 0 to 3 list section numbers for each stage; a section number then indexes this same table
   * for its pairs of enemy animation and gap.
   */
  public short[][] enemySpawnTable;

  public int scrollerWidth;

  public Actor scroller = null;

  public Actor player;
  public Actor enemyTemplate;
  public Actor[] enemies;
  public Actor[] bullets;
  public int fuel;
  public int power;
  public int bulletSpawnIndex;
  public int enemySpawnIndex;
  public int timer;
  public int scrollX;
  public int distance = 0;
  public int checkpoint = 0;
  /**
   * Set on the first boost and cleared only by reset; fuel drains from then on.
   */
  public boolean boosting;
  public short[][] enemyHitboxes;
  public int groundY;
  public int stage;

  public final void advance(int dt) {
    super.advance(dt);
    int scrollInt;
    int remainder;
    int i;

    // Distance never decreases: player x 12345 gives 123, and moving back keeps the larger value.
    distance = Math.max(player.x / 100, distance);
    scoreBoard.truncateAt(distance);
    // Capped at 3 so the index stays within the per-stage rows of enemySpawnTable.
    stage = Math.min(cursor + distance / 100, 3);

    // Every 50 distance units past the last checkpoint pauses the scene once.
    if (distance >= checkpoint + 50) {
      checkpoint = distance;
      paused = true;
    }

    if (player.x > scrollX) {
      short[] stageSections = enemySpawnTable[stage];
      spawnSection(GameEngine.screenWidth + world.cameraX + 60,
          stageSections[GameEngine.randomRange(0, stageSections.length, true)]);
    }

    // In group 1, power below 3000 fires event 4. At or above it, the frame speed is power / 3 and
    // the player moves power fixed units per time unit, so power 6000 gives speed 2000.
    if (player.animGroup == 1) {
      boosting = true;

      if (power < 3000) {
        player.tryEvent(4);
      } else {
        player.setSpeed(power / 3);
        player.moveByPrecise(dt * power, 0);
      }
    }
    if (player.animGroup == 3) {
      power = 0;
    }
    if (player.animGroup == 5 || player.animGroup == 6) {
      player.setSpeed(1000);
    }

    // In flight, offsetY drives x and offsetX drives y, and offsetX grows by speed * dt on each
    // call until landing.
    if ((player.animGroup == 2) || (player.animGroup == 4) || (player.animIndex == 3)) {
      player.moveByPrecise(dt * offsetY, sumSeries(offsetX, speed, dt));
      offsetX += speed * dt;
    }

    if (player.y > groundY) {
      player.setPosition(player.x, groundY);
      player.tryEvent(3);
      player.setSpeed(power / 3);
    }
    for (i = 0; i < bullets.length; ++i) {
      Actor enemy = bullets[i];
      // Pickups are tested against screen rectangles from the last draw, and the test is skipped
      // while both screenX values are still 0. Fuel rises by 20 only when the pickup accepts event
      // 1.
      if (enemy.alive && (player.screenX != 0 || enemy.screenX != 0)) {
        if (
            player.screenX <= enemy.screenX + enemy.frameWidth &&
            player.screenX + player.frameWidth >= enemy.screenX &&
            player.screenY <= enemy.screenY + enemy.frameHeight &&
            player.screenY + player.frameHeight >= enemy.screenY
        ) {
          if (enemy.tryEvent(1)) {
            GameEngine.playSound(2);
            resetFuel(fuel + 20);
          }
        }
      }
    }
    for (i = 0; i < enemies.length; ++i) {
      Actor enemy = enemies[i];
      scrollInt = enemy.animIndex;
      if (scrollInt > 5) {
        enemy.velocityX = -enemy.velocityX;
      }

      // Enemies above animation 5 are not hit-tested; the rest first need a horizontal overlap in
      // world coordinates.
      if (scrollInt <= 5 && player.x <= enemy.x + enemy.frameWidth &&
          player.x + player.width >= enemy.x) {
        remainder = player.frameIndex;
        if (remainder < 0) {
          remainder = 0;
        }
        remainder = checkCollision(
            enemyHitboxes[scrollInt], enemy.x,
            playerHitboxes[remainder], player.x,
            enemy.y - player.y,
            player.prevX);
        int hitX = enemy.frameWidth;
        // A hit the enemy accepts knocks it right and down, undoes the player's last move and
        // drops power. If the player accepts event 5, the hit also costs 20 fuel.
        if (remainder > 0 && enemy.tryEvent(1)) {
          enemy.velocityX = -100;
          enemy.translate(hitX / 2, 10);
          player.revertPosition();
          power = 0;
          if (player.tryEvent(5)) {
            resetFuel(fuel - 20);
          }
          // && binds tighter than ||, so vertical velocity becomes -10000 when the player is on
          // the ground, or on a result 1 hit while offsetX is positive. Hits from the left or
          // right reverse a horizontal velocity that points into the enemy.
          if (player.y == groundY || remainder == 1 && offsetX > 0) {
            offsetX = -10000;
          }
          if (remainder == 2 && offsetY > 0) {
            offsetY = -4000;
          }
          if (remainder == 3 && offsetY < 0) {
            offsetY = 4000;
          }

          timer += 5000;
          GameEngine.playSound(3);
        }
      }
    }

    // Runs on every call while the condition holds, passing the distance as the score.
    if (fuel <= 0 || player.x > world.mapWidth + 50) {
      currentKey = distance;
      setSuccess(fuel > 0);
    }
    if (player.x <= 0) {
      player.setPosition(0, player.y);
    }
    if (boosting) {
      burnFuel(dt);
    }

    timer += dt;

    world.follow(player.x, player.y, 20, GameEngine.screenHeight - 160, 3000 * dt);

    i = 0;

    // Pickups in animation 1 are kept at least 15 pixels right of cameraX.
    for (; i < bullets.length; ++i) {
      Actor enemy = bullets[i];
      if (enemy.animIndex == 1) {
        if (enemy.x < world.cameraX + 15) {
          enemy.setPosition(world.cameraX + 15, enemy.y);
        }
      }
    }
    shadow.setPosition(player.x, groundY);

    gauge.setValue(power);

    if (this.scroller != null) {
      // %, * and / evaluate left to right: cameraX 550 and scrollerWidth 100 give 550 % 220 = 110,
      // then 110 * 100 / 220 = 50, so the scroller sits at x 500.
      int shift = world.cameraX % 220 * this.scrollerWidth / 220;
      this.scroller.setPosition(this.world.cameraX - shift, this.scroller.y);
    }
  }

  /**
   * Enemies are placed one after another from startX, stopping at the map width minus centerX.
   * Pickups are placed relative to startX with no such limit. A spawn is dropped when its pool has
   * no free slot.
   */
  private void spawnSection(int startX, int section) {
    scrollX = startX;
    for (int i = 0; scrollX < world.mapWidth - GameEngine.centerX && i < enemySpawnTable[section].length; i += 2) {
      spawnEnemy(enemySpawnTable[section][i], scrollX);
      scrollX += enemySpawnTable[section][i + 1];
    }
    for (int i = 0; i < bulletSpawnTable[section].length; i += 2) {
      spawnBullet(startX + bulletSpawnTable[section][i], bulletSpawnTable[section][i + 1]);
    }
  }

  // Returns 0 for no hit, 2 when the player came from the left, 3 from the right, 1 otherwise.
  private static int checkCollision(
      final short[] enemyBoxes, final int enemyX,
      final short[] playerBoxes, final int playerX,
      final int dy, final int prevX) {
    // Hitboxes are width and height pairs laid side by side from the x origin, and dy is enemy y
    // minus player y. A pair hits when the x spans touch and dy plus the player box height is
    // below the enemy box height. For enemy boxes 10,20 and 15,30 at x 100, the spans are 100 to
    // 110 and 110 to 125, for a total width of 25 used in the right-side test.
    int enemyRightEdge;
    int ci;
    int playerLeftEdge = playerX;
    // The comma expression adds the current width before ei moves on, so each box starts where the
    // previous one ended.
    for (int ei = 0; ei < playerBoxes.length; playerLeftEdge += playerBoxes[ei], ei += 2) {
      final int pWidth = playerBoxes[ei];
      final int pHeight = playerBoxes[ei + 1];

      enemyRightEdge = enemyX;
      for (ci = 0; ci < enemyBoxes.length; enemyRightEdge += enemyBoxes[ci], ci += 2) {
        if (playerLeftEdge <= enemyRightEdge + enemyBoxes[ci] &&
            playerLeftEdge + pWidth >= enemyRightEdge &&
            dy + pHeight < enemyBoxes[ci + 1]) {
          if (prevX + pWidth < enemyRightEdge) {
            return 2;
          }
          ci = 0;
          for (enemyRightEdge = 0; ci < enemyBoxes.length; ci += 2) {
            enemyRightEdge = enemyRightEdge + enemyBoxes[ci];
          }
          if (prevX > enemyX + enemyRightEdge) {
            return 3;
          }
          return 1;
        }
      }
    }
    return 0;
  }

  /**
   * Each full rate of collected time beyond the threshold costs one fuel, with a rate of 200, or
   * 170 past distance 500: dt 450 at rate 200 removes 2 fuel and keeps 50.
   */
  private void burnFuel(final int dt) {
    fuelDrain += dt;
    int rate = 200;
    if (distance > 500) {
      rate = 170;
    }
    if (fuelDrain > rate) {
      while (fuelDrain > rate) {
        fuel--;
        fuelDrain -= rate;
      }
      gauge.writeNumber(fuel);
    }
  }

  /**
   * Clears the partial drain so a pickup or hit starts a fresh burn interval.
   */
  private void resetFuel(final int amount) {
    fuelDrain = 0;
    fuel = amount;
    gauge.writeNumber(fuel);
  }

  /** Sort sprites by depth for painter's algorithm. */
  public final void collide(final Actor[] sprites) {
    // sprites must hold the player once and, when set, the scroller once, so that front and back
    // meet at the player's slot. Moving sprites still left of the player after one velocity step
    // fill from the end and other moving sprites fill from the start. Stationary ones then fill
    // from the end, and the scroller takes the last slot.
    final Actor player = this.player;
    final int count = sprites.length;
    if (sortedSprites == null || sortedSprites.length != count) {
      sortedSprites = new Actor[count];
    }
    int front = 0;
    int back = count - 1;
    if (scroller != null) {
      sortedSprites[back--] = scroller;
    }
    Actor sprite;
    int i = 0;
    for (; i < count; ++i) {
      if ((sprite = sprites[i]) != player && sprite != scroller && sprite.velocityX != 0) {
        if (sprite.screenX + sprite.velocityX < player.screenX) {
          sortedSprites[back--] = sprite;
        } else {
          sortedSprites[front++] = sprite;
        }
      }
    }
    for (i = 0; i < count; ++i) {
      if ((sprite = sprites[i]) != player && sprite != scroller && sprite.velocityX == 0) {
        sortedSprites[back--] = sprite;
      }
    }
    sortedSprites[front] = player;
    for (i = 0; i < count; ++i) {
      sprites[i] = sortedSprites[i];
    }
  }

  public final int processInput(final int key) {
    int dt = 0;
    // Bit 16 fires event 1; in group 1 it also raises power by frameTime * 10, passed through
    // clamp with 3000 and 12000.
    if ((key & 16) != 0) {
      this.player.tryEvent(1);
      if (this.player.animGroup == 1) {
        this.power = GameEngine.clamp(this.power + this.frameTime * 10, 3000, 12000);
      }
    }
    if ((key & 2) != 0) {
      // A launch sets horizontal velocity to power and vertical velocity to -24000 - power / 2, so
      // power 6000 gives -27000.
      if (this.player.tryEvent(2)) {
        this.setPosition(this.power * 3, 70);
        this.offsetY = this.power;
        this.offsetX = -24000 - this.power / 2;
        dt = 2;
      }
    }

    // Bit 8 acts only after boosting has begun. In group 0 it fires event 4, drops power and
    // negates vertical velocity. In group 1 it lowers power and returns 8 once power is below
    // 3000.
    if ((key & 8) != 0 && boosting) {
      if (this.player.animGroup == 0) {
        if (this.player.tryEvent(4)) {
          this.power = 0;
          this.setPosition(15000, 135);
          this.offsetX = -this.offsetX;
        }
      }
      if (this.player.animGroup == 1) {
        this.power = GameEngine.clamp(this.power - this.frameTime * 10, 0, 12000);
        if (this.power < 3000) {
          dt = 8;
        }
      }
    }

    return dt;
  }

  private void spawnEnemy(final int animIdx, final int posX) {
    int i = 0;
    while (i < enemies.length) {
      // Reuses the first slot that is dead or more than centerX behind the camera. Animation 5
      // gets velocityX 200 and the rest get 1, which collide still treats as moving.
      // enemySpawnIndex cycles 0 to 5 but does not choose the slot.
      if (!enemies[i].alive || enemies[i].x + GameEngine.centerX < world.cameraX) {
        enemies[i].setAnimation(animIdx);
        enemies[i].setPosition(posX, groundY - 22);
        enemies[i].alive = true;
        enemySpawnIndex++;
        enemySpawnIndex %= 6;
        if (animIdx == 5) {
          enemies[i].velocityX = 200;
        } else {
          enemies[i].velocityX = 1;
        }
        return;
      }
      i++;
    }
  }

  private void spawnBullet(final int xpos, final int height) {
    int i = 0;
    while (i < bullets.length) {
      if (!bullets[i].alive || bullets[i].x + GameEngine.centerX < world.cameraX) {
        bullets[i].setAnimation(0);
        bullets[i].setPosition(xpos, groundY - height);
        bullets[i].alive = true;
        bulletSpawnIndex++;
        bulletSpawnIndex %= 6;
        return;
      }
      i++;
    }
  }

  /**
   * The loop also registers bullets by the enemies index, which needs both pools to be the same
   * length. groundY is taken from the player's y here.
   */
  public final void reset() {
    shadow.setAnimation(9);
    this.world.addSprite(shadow);
    boosting = false;
    timer = 0;
    scrollX = 0;
    for (int i = 0; i < enemies.length; ++i) {
      this.world.addSprite(enemies[i]);
      enemies[i].setPosition(-1000, 0);
      enemies[i].alive = false;

      this.world.addSprite(bullets[i]);
      bullets[i].alive = false;
    }
    this.world.addSpriteAt(player, 0);
    player.setAnimation(0);
    if (scroller != null) {
      this.world.addSprite(scroller);
      scroller.setAnimation(0);
      scroller.setPosition(0, this.world.mapHeight);
      this.scrollerWidth = scroller.frames[0][2];
    }

    groundY = player.y;
    fuel = 500;
    fuelDrain = 0;
    gauge.setAnchor(17);
    // Gauge width is 45 percent of the screen, so a 240-pixel screen gives 108. Anchor 17 is
    // Graphics.TOP plus HCENTER, and 33 below is BOTTOM plus HCENTER.
    gauge.setSize(GameEngine.screenWidth * 450 / 1000, 0);
    gauge.setPosition(GameEngine.centerX, 0);
    gauge.writeNumber(fuel);
    gauge.minValue = 3000;
    gauge.maxValue = 12000;

    this.world.addWidget(gauge);

    scoreBoard.setAnchor(33);
    scoreBoard.setPosition(GameEngine.centerX, GameEngine.screenHeight - 5);
    scoreBoard.fixedWidth = 10;
    scoreBoard.font = 0;
    scoreBoard.truncateAt(0);
    this.world.addWidget(scoreBoard);
  }

  public final int getKeyState() {
    return currentKey;
  }

  /**
   * Reads the two ints in the order getSaveData writes them. x is rebuilt as distance * 100, the
   * inverse of the distance rule, and the checkpoint is moved so the restored level does not pause
   * at once.
   */
  public final void readMap(byte[] data) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    distance = in.readInt();
    fuel = in.readInt();
    player.setPosition(distance * 100, player.y);
    resetFuel(fuel);
    checkpoint = distance;
  }

  public final byte[] getSaveData() throws Exception {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bout);
    out.writeInt(distance);
    out.writeInt(fuel);
    return bout.toByteArray();
  }

  public final void loadLevel() throws Exception {
    this.level = 10;
    int idx;
    this.world =
        TileMapView.load(27, 104);

    GameEngine.reader.seek(32);

    this.enemyHitboxes = GameEngine.reader.readShortMatrix(2);
    this.playerHitboxes = GameEngine.reader.readShortMatrix(2);
    this.enemySpawnTable = GameEngine.reader.readShortMatrix(2);
    this.bulletSpawnTable = GameEngine.reader.readShortMatrix(2);
    this.enemyTemplate =
        Actor.create(
            36,
            37);
    this.player =
        Actor.create(
            25,
            26);
    this.bulletTemplate =
        Actor.create(
            38,
            -1);
    // Pickup piece rectangles therefore index the player's image sheet.
    bulletTemplate.image = this.player.image;

    this.shadow = new Actor();
    this.shadow.copyFrom(this.player);

    this.enemies = new Actor[6];
    this.bullets = new Actor[6];
    // Every pooled actor shares its template's tables and image.
    for (idx = 0; idx < this.enemies.length; ++idx) {
      this.enemies[idx] = new Actor();
      this.bullets[idx] = new Actor();
      this.enemies[idx].copyFrom(this.enemyTemplate);
      this.bullets[idx].copyFrom(this.bulletTemplate);
    }

    Actor health = Actor.create(
            39,
            40);
    Actor layer = Actor.create(
            41,
            42);
    this.world.setLayer(layer.image, layer.frames, 0);
    this.scroller =
            Actor.create(
                    43,
                    44);
    Image img = GameEngine.reader.getSectionImage(45);

    gauge = new HealthBar(img, health.image, health.frames);
    gauge.color = 15;
    scoreBoard = new TextPanel();
  }
}
