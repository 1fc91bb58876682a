// Race scene: per-phase racer updates, overlap resolution and track rendering.
public final class BattleScene {

   /**
    * Shares the array object of session.runners, since the constructor assigns the reference
    * itself. Slot i is racer i, and every order array below stores these slot numbers.
    */
   public Fighter[] racers;
   /**
    * Static, so every BattleScene shares one phase. update and draw dispatch on it: 0 is the
    * countdown, 1 updateSprint, 2 updateSetup (drawn by drawIntro), 3 updateFinal, 4 advanceRace
    * and 5 collectFinishers.
    */
   public static byte phase = 1;
   /**
    * Frame counter that update wraps to 0 on reaching 40. startRace and the countdown sprites in
    * draw read it, and the hazard spawner tests it every 10th value.
    */
   public byte ticks;
   /**
    * Racer slots in ascending position order, refilled by sortByY. drawTrack paints in this order,
    * so racers later in the array are drawn over earlier ones.
    */
   public byte[] drawOrder = {0, 1, 2, 3, 4};
   /**
    * Racer slots in descending accumulated order, refilled by sortByPosition. Slot 0 is treated as
    * the leader by every screen-x and distance formula in the class.
    */
   public byte[] rankOrder = {0, 1, 2, 3, 4};
   /**
    * Order shown by drawPositions and written into the lineup. It is copied from rankOrder
    * periodically and built from finishOrder in phase 5.
    */
   public byte[] pickOrder = {0, 1, 2, 3, 4};
   public static final int[] laneColors = {70, 71, 72, 73, 74};
   /**
    * Number of racers collected so far. It doubles as the next free index into finishOrder, so it
    * must not pass 4 before a write.
    */
   public byte finishedCount;
   public boolean[] finished = new boolean[5];
   /**
    * Count of 800-unit steps of the leader's accumulated/8 already passed. Each update that sees
    * the leader at or beyond 800 * checkpoint moves it on by one.
    */
   public int checkpoint;
   /**
    * Created only when the leader first reaches the goal in advanceRace. Unused slots hold -1.
    */
   public byte[] finishOrder;
   /**
    * Background scroll that advances 20 per frame and wraps by 180. drawIntro also uses it as its
    * scenery offset and moves it left by 1 per draw.
    */
   public int scrollX = 0;
   /**
    * Grows by one for each racer drawn during the intro slide and in phase 5. collectFinishers
    * uses it to tell when third place has slid off screen.
    */
   public int slideOffset = 0;
   public int bgOffset;
   public int alertY;
   /**
    * Six slots, each advanced by 20 per frame while inside the active band; -255 means parked.
    * Slot 5 is the randomly spawned one that drawTrack paints, and slots 0..3 are set from the
    * remaining distance.
    */
   public int[] hazardY;
   /**
    * Written by drawTrack as the finish image's x, capped at finishLine. advanceRace reads it to
    * stop scrolling once the line is in place.
    */
   public int trackEndX;
   /**
    * Centres image 26 on the 240-pixel-wide screen. For example, a width of 40 gives 100.
    */
   public static final int finishLine = (240 - Sprites.imageWidths[26]) / 2;
   /**
    * Cycles 0..100 in update. draw shows the player badge while it is between 20 and 40, and
    * sprite 75 while it is between 60 and 80.
    */
   public int flashTimer = 0;
   public byte phaseFrame = 0;
   public RandomSource engine;
   public GameData sessionData;
   public GameScene session;
   /**
    * Zeroed on entering phase 4. collectFinishers counts frames with it once third place is off
    * screen and forces the end after more than 10.
    */
   public int stallTimer;
   /**
    * False until the intro slide in drawTrack has brought the pack to its racing x.
    */
   public boolean introDone;
   /**
    * Set when key 48 has already produced the results through assignTarget, so that handleEvent
    * does not overwrite the lineup again.
    */
   public boolean boosted;
   public boolean ready;
   public int rankTimer;
   /**
    * Current frame of the sprite stepped by advanceAnim, paired with frameTick as the time spent
    * in that frame.
    */
   public int animFrame;
   public int frameTick;
   /**
    * Scratch flags set for each part inside drawSpriteFrame. mirrorX selects the next alias image
    * id.
    */
   public boolean mirrorX;
   public boolean mirrorY;

   public BattleScene(RandomSource engine, GameData sessionData, GameScene session) {
      this.engine = engine;
      this.sessionData = sessionData;
      this.session = session;


      this.racers = session.runners;
   }

   /**
    * Must run before each race. It rewinds phase to the countdown and restores identity orders so
    * that rankOrder[0] is valid before the first sort.
    */
   public final void reset() {
      phase = 0;
      introDone = false;
      rankOrder = new byte[]{0, 1, 2, 3, 4};
      drawOrder = new byte[]{0, 1, 2, 3, 4};
      // The race scene's fonts (scene 16) are loaded before the racers are re-bound each race.
      session.menu.loadFonts((byte)16);
      int i =0;


      // Each runner is re-bound and reset with its slot number, which the order arrays rely on
      // matching the array index.
      for(;i<racers.length;i++){
    	  racers[i] = session.runners[i];
    	  racers[i].reset((byte)i,session);
      }
         
      slideOffset = 0;
      scrollX = 0;
      alertY = 0;
      // -255 is below both movement bands and below the -50 draw threshold, so parked hazards
      // neither move nor show.
      hazardY = new int[]{-255, -255, -255, -255, -255, -255};
      ticks = 0;
      boosted = false;
      finishedCount = 0;
      // -1 keeps drawPositions empty and stops the pickOrder refresh in update until the leader
      // passes 200 and counting begins.
      rankTimer = -1;
      checkpoint = 0;
      stallTimer = 0;
      this.finished = new boolean[]{false, false, false, false, false};
      // Enables the energy bar that draw shows for the player's horse.
      ready = true;
   }

   /**
    * Always clears the screen. Only event 17, the scene id that collectFinishers and assignTarget
    * store in nextSceneId, records and saves the race.
    */
   public final void handleEvent(byte event) {
      engine.graphics.clear();

      if(event == 17) {
         // Fonts for the upcoming scene are loaded, and smallText is rebuilt with spriteOffset -1
         // for it.
         session.menu.loadFonts(session.nextSceneId);
         session.menu.smallText = new Font((short)107, GameData.mediumGlyphs, (byte)9, GameData.mediumWidths);
         session.menu.smallText.spriteOffset = -1;
         session.menu.tab = -1;
         if(session.sceneId != 9) {
            // When boosted, assignTarget has already written this race's lineup, so only the
            // natural finish order is copied here.
            if(!boosted) {
               for(int i = 0; i < 3; ++i) {
                  // The lineup holds five bytes per race and the names four per race. For race 2
                  // this fills lineup 10..12 and names 8..10 from the top three of pickOrder.
                  sessionData.lineup[i + session.raceNumber * 5] = this.racers[pickOrder[i]].index;
                  sessionData.lineupNames[i + session.raceNumber * 4] = this.racers[pickOrder[i]].name;
               }

               // Slot 3 stays -1 unless the picked horse sits at pickOrder index 3 or 4. In that
               // case slot 3 keeps that index and slot 4 the horse, so a picked horse in the top
               // three leaves slot 3 at -1.
               sessionData.lineup[3 + session.raceNumber * 5] = -1;
               if(sessionData.pickedHorse != -1) {
                  for(int i = 3; i < 5; ++i) {
                     if(this.racers[pickOrder[i]].index == sessionData.pickedHorse) {
                        sessionData.lineup[3 + session.raceNumber * 5] = (byte)i;
                        sessionData.lineup[4 + session.raceNumber * 5] = sessionData.pickedHorse;
                        sessionData.lineupNames[3 + session.raceNumber * 4] = this.racers[sessionData.pickedHorse].name;
                     }
                  }
               }
            }

            // Stats and bets are settled after the lineup is written, for this race number, on
            // every event 17 outside scene 9, boosted or not.
            session.menu.recordRaceStats(session.raceNumber);
            session.menu.settleBets(session.raceNumber);
            session.menu.lines[0] = "CONTINUE";
            session.menu.selected = session.raceNumber;
         }

         GameData.saveProgress();
      }
   }

   /**
    * Per-frame step. It advances the timers, runs the current phase's movement and then rebuilds
    * pickOrder for display.
    */
   public final void update() {

	   ticks++;
	   if (ticks >= 40) ticks = 0;
	   
	   // rankTimer counts 0..40 and wraps, a cycle of 41 values, while the leader is past 200
	   // outside the countdown and finishing phases. drawPositions reveals slots from it.
	   if(racers[rankOrder[0]].accumulated > 200  && phase != 0 && phase != 5 ) {
		   if(rankTimer >= 40) rankTimer  = 0; else rankTimer++;
	   	
		   System.out.println("rank"+rankTimer);
	   }
	   	
	   flashTimer++;
	   if(flashTimer > 100) flashTimer = 0;

         switch(phase){

         //Start race countdown
         case 0:
              this.startRace();
              break;

         case 1:
              this.updateSprint();
              // About one check in three at every 10th tick restarts hazard 5 just above the
              // screen at -14. This only happens if it has left the bottom or is parked below -120.
              if(ticks % 10 == 0 && RandomSource.nextInt(3) == 1) {
                 if(this.hazardY[5] > 240 || this.hazardY[5] < -120) {
                    this.hazardY[5] = -14;
                 }
              }

              // Only hazards inside [-120, 240) move, 20 per frame. A fresh spawn at -14 goes -14,
              // 6, ..., 226, 246 and then stops, which lets slot 5 respawn.
              for(int i = 0; i < this.hazardY.length; ++i) {
            	  if(this.hazardY[i] < -120 || this.hazardY[i] >= 240) continue;
            	  this.hazardY[i] += 20;
              }
              break;

         case 2:
              this.updateSetup();
              break;

         case 3:
              this.updateFinal();
              if(ticks % 10 == 0 && RandomSource.nextInt(3) == 1) {
                 if(this.hazardY[5] > 240 || this.hazardY[5] < -120) {
                    this.hazardY[5] = -14;
                 }
              }

              // Here the band reaches down to -240, so hazards parked at -120 or -60 by
              // updateFinal start moving too.
              for(int i = 0; i < this.hazardY.length; ++i) {
                 if(this.hazardY[i] < -240 || this.hazardY[i] >= 240) continue;
                 this.hazardY[i] += 20;
              }

              break;

         case 4:
              this.advanceRace();
              // Same wider band as phase 3, with no new random spawns once the finish stretch has
              // begun.
              for(int i = 0; i < this.hazardY.length; ++i) {
                 if(this.hazardY[i] >= -240 && this.hazardY[i] < 240) {
                    this.hazardY[i] += 20;
                 }
              }
              break;

         //Finishers are being collected
         case 5:
              this.collectFinishers();
              break;

           default:
              break;
         }
         // In phase 5 the finishers come first, in the order they were collected in finishOrder.
         // After them come the unfinished racers in current rank order. m counts slots filled, so
         // it always ends at 5.
         if(phase == 5) {
            int m = 0;

            int i;
            for(i = 0; i < this.rankOrder.length; ++i) {
               if(this.finished[i]) {
                  // finishOrder is only allocated in advanceRace once the leader reaches the
                  // goal. Phase 5 is only entered from there, so it is never null at this point.
                  this.pickOrder[m] = this.finishOrder[m];
                  ++m;
               }
            }

            for(i = 0; i < this.pickOrder.length; ++i) {
               if(!this.finished[this.rankOrder[i]]) {
                  this.pickOrder[m] = this.rankOrder[i];
                  ++m;
               }
            }
         } else if(rankTimer % 40 == 1){
            for(int i = 0; i < this.rankOrder.length; ++i) {
               this.pickOrder[i] = this.rankOrder[i];
            }
         }

   }

   /**
    * Phase 4 step, the run-in to the goal. Racers may spur, run and sidestep, the leader's arrival
    * starts phase 5, and distance checkpoints place alerts and hazards.
    */
   public final void advanceRace() {
         for(int i = 0; i < 5; ++i) {
            // Re-sorting before each pick means slot i is read from the order as it stands after
            // the earlier racers moved in this pass.
            this.sortByPosition();
            byte racer = this.rankOrder[i];
            // Sets mode 0 when the racer's energy is below what the remaining distance needs,
            // which makes it eligible for spur below.
            this.classifyRacer(racer);
            // Only a mode-0 racer, and only when nextInt(5) yields more than 3, is spurred.
            if(this.racers[racer].mode == 0 && RandomSource.nextInt(5) > 3) {
               this.racers[racer].spur();
            }

            this.racers[racer].rollPace();
            this.racers[racer].accumulate(phase);
            byte state;
            if(( state = this.chooseState(racer)) == 1) {
               this.racers[racer].moveForward();
            } else if(state == 2) {
               this.racers[racer].moveBack();
            }

            // A racer already marked finished gets tick(false).
            this.racers[racer].tick(!this.finished[racer]);
         }

         this.sortByY();
         this.resolveDrawOverlaps();

         // The leader is only tested after all five moved. On arrival it becomes finisher 0 and
         // phase switches to 5 at once.
         if(this.reachedGoal(this.rankOrder[0])) {
            this.pickOrder[0] = this.rankOrder[0];
            this.finishOrder = new byte[]{-1, -1, -1, -1, -1};
            this.finishOrder[0] = this.rankOrder[0];
            ++this.finishedCount;
            this.finished[this.rankOrder[0]] = true;
            phase = 5;

            // Racers that crossed in the same frame follow in rank order. The leader is skipped
            // because it is already flagged.
            for(int i = 0; i < 5; ++i) {
               if(!this.finished[this.rankOrder[i]] && this.reachedGoal(this.rankOrder[i])) {
                  int slot = this.finishedCount++;
                  this.finishOrder[slot] = this.rankOrder[i];
                  this.finished[this.rankOrder[i]] = true;
               }
            }
            checkpoint++;
         }

         // Same checkpoint rule as the other phases. Phase 4 starts within 2400 of the goal, so in
         // the shown flow remainingMeters here is at most 3 and the hazard slot is 0..2.
         if(this.racers[this.rankOrder[0]].accumulated / 8 >= 100 * this.checkpoint * 8) {

        	  int remainingMeters;
        	  // remainingMeters counts whole 800-unit steps left. For a goal of 4000 and a leader
        	  // at 1700 after the divide by 8, 2300 / 800 gives 2, which shows the alert and sets
        	  // hazardY[1].
        	  if( ( remainingMeters = (GameData.goals[this.sessionData.level] - this.racers[this.rankOrder[0]].accumulated / 8) / 100 / 8 ) < 4
        			     && remainingMeters >= 0) {
        		  
        		   this.alertY = -14;
               }

        		  if(remainingMeters > 0) {
        			  // Racer 0's level chooses the start of the hazard: -120 for levels 0..2, or
        			  // -14, just above view, for 3 and 4.
        			  switch(this.racers[0].level) {

        			  case 0:
        			  case 1:
        			  case 2:
        				  this.hazardY[remainingMeters - 1] = -120;
        				  break;
        			  case 3:
        			  case 4:
        				  this.hazardY[remainingMeters - 1] = -14;        				  	  
        			  }
        	  }
        	  this.checkpoint++;
         }

         // Scrolling continues except in phase 5 once the finish image has reached finishLine.
         if(phase != 5 || this.trackEndX < finishLine) {
            this.scrollX += 20;
            this.bgOffset += 20;
         }

         // Pulls scrollX back by one 180 period whenever it turns positive, keeping it in (-180,
         // 0].
         if(this.scrollX > 0) {
            this.scrollX -= 180;
         }

         if(this.bgOffset >= 0) {
            this.bgOffset = -64;
         }

   }

   /**
    * accumulated is compared after dividing by 8. A goal of 4000 needs at least 32000 accumulated.
    */
   public final boolean reachedGoal(byte racer) {
      return this.racers[racer].accumulated / 8 >= GameData.goals[this.sessionData.level];
   }

   /**
    * Phase 5 step. Every racer keeps running at the fixed rate of accumulate(5), late arrivals are
    * collected, and the scene ends once third place has slid off screen.
    */
   private void collectFinishers() {
         for(byte i = 0; i < 5; ++i) {
            this.sortByPosition();
            byte racer = this.rankOrder[i];
            this.racers[racer].accumulate((byte)5);
            byte state;
            if((state = this.chooseState(racer)) == 1) {
               this.racers[racer].moveForward();
            } else if(state == 2) {
               this.racers[racer].moveBack();
            }

            // A racer still gliding in is collected as soon as it crosses the goal. Its slot
            // number comes from finishedCount, which counts up in finishing order.
            if(!this.finished[racer] && this.reachedGoal(racer)) {
               this.pickOrder[i] = racer;
               int slot = this.finishedCount++;
               this.finishOrder[slot] = racer;
               this.finished[racer] = true;
            }
         }

         // 80 + (goal - accumulated/8) - slideOffset is the x that drawTrack gives a racer in
         // phase 5, taken here for rank 3. For a goal of 4000, a racer at 3990 and slideOffset 95
         // this gives -5, so it is off the left edge.
         if(80 + (GameData.goals[this.session.settings.level] - this.racers[this.rankOrder[2]].accumulated / 8) - this.slideOffset < 0) {
            ++this.stallTimer;
            if(this.stallTimer > 10) {
               // If rank 3 is still out, both 3 and 4 are added. Otherwise only rank 4 is added,
               // so that finishedCount reaches 5.
               if(!this.finished[this.rankOrder[3]]) {
                  this.pickOrder[3] = this.rankOrder[3];
                  int slot = this.finishedCount++;
                  this.finishOrder[slot] = this.rankOrder[3];
                  this.pickOrder[4] = this.rankOrder[4];
                  slot = this.finishedCount++;
                  this.finishOrder[slot] = this.rankOrder[4];
               } else if(!this.finished[this.rankOrder[4]]) {
                  this.pickOrder[4] = this.rankOrder[4];
                  int slot = this.finishedCount++;
                  this.finishOrder[slot] = this.rankOrder[4];
               }

               // Scene 17 is the id that handleEvent treats as the end of the race.
               this.session.nextSceneId = 17;
            }
         }

         // Draw order is refreshed after the last moves of this frame.
         this.sortByY();
   }

   /**
    * Both boxes come from racerBox, so they share the screen frame in which the leader sits at x
    * 65.
    */
   private boolean racersOverlap(int a, int b) {
         int[] boxA = this.racerBox(a);
         int[] boxB = this.racerBox(b);
         return this.rectsOverlap(boxA[0], boxA[1], boxA[2], boxA[3], boxB[0], boxB[1], boxB[2], boxB[3]);
   }

   /**
    * Pushes apart racers that overlap on screen, pairing each of the first four in draw order with
    * every other racer. The box is always 40 by 8, so the midpoints used are 20 across and 4 down,
    * and two thirds of the height is 5.
    */
   private void resolveDrawOverlaps() {
         for(int i = 0; i < this.racers.length - 1; ++i) {
            byte first = this.drawOrder[i];

            for(int j = 0; j < this.racers.length; ++j) {
               byte second = this.drawOrder[j];
               if(first != second && this.racersOverlap(first, second)) {
                  int[] holder = this.racerBox(first);
                  int[] overlap = this.racerBox(second);
                  // A second racer whose box top lies below the first's middle is pushed down to
                  // the first's position plus 8.
                  if(overlap[1] > holder[1] + holder[3] / 2) {
                     this.racers[second].position = (short)(this.racers[first].position + holder[3]);
                  } else if(overlap[0] > holder[0] + holder[2] / 2) {
                     if(overlap[1] > holder[1] + holder[3] * 2 / 3) {
                        this.racers[second].position++;
                        this.racers[second].accumulated = racers[first].accumulated - 320;
                     } else {
                        this.racers[second].accumulated = racers[first].accumulated - 320;
                     }
                  }
               }
            }
         }

   }

   /**
    * Rank-order counterpart. Each pair is checked once from the higher-ranked side, and only when
    * the second's left edge lies strictly inside the first's 40 px span.
    */
   private void resolveRankOverlaps() {
         for(int i = 0; i < this.racers.length - 1; ++i) {
            byte first = this.rankOrder[i];

            for(int j = i; j < this.racers.length; ++j) {
               byte second = this.rankOrder[j];
               if(first != second && this.racersOverlap(first, second)) {
                  int[] holder = this.racerBox(first);
                  int[] other;
                  if((other = this.racerBox(second))[0] > holder[0] && other[0] < holder[0] + holder[2]) {
                     // More than 5 px above means it steps up one position, never below 0. More
                     // than 5 px below means it steps down one.
                     if(other[1] < holder[1] - holder[3] * 2 / 3) {
                        if(this.racers[second].position >= 1) {
                           --this.racers[second].position;
                        }
                     } else if(other[1] > holder[1] + holder[3] * 2 / 3) {
                        ++this.racers[second].position;
                     } else {
                        // A level overlap sets the racer 336 behind, which is 42 px. Because the
                        // edge test counts touching as overlap, 2 px beyond the box width is
                        // needed for the pair to separate.
                        this.racers[second].accumulated = racers[first].accumulated - 336;
                     }
                  }
               }
            }
         }

   }

   /**
    * Screen box of a racer. The leader sits at x 65, and less progress places a racer further
    * right: a leader at 8000 and a racer at 7200 give x = 80 + 100 - 15 = 165. y is position plus
    * 80.
    */
   public final int[] racerBox(int lane) {
      int x = 80 + (this.racers[this.rankOrder[0]].accumulated - this.racers[lane].accumulated) / 8 - 15;
      int y = this.racers[lane].position + 90 - 10;
      return new int[]{x, y, 40, 8};
   }

   /**
    * Edges are inclusive, so boxes that only touch still count as overlapping.
    */
   public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 + w1 >= x2 && x1 <= x2 + w2 && y1 + h1 >= y2 && y1 <= y2 + h2;
   }

   /**
    * Countdown. ticks is 0 after reset and update increments it first, so the race starts on the
    * 30th update call.
    */
   public final void startRace() {
      this.slideOffset = 0;
      if(this.ticks >= 30) {
         phase = 1;

         for(int i = 0; i < 5; ++i) {
            // pace is recomputed at the start of each race as speed scaled by acceleration percent.
            // With speed 80 and acceleration 50, pace is 40.
            this.racers[i].pace = this.racers[i].speed * this.racers[i].acceleration / 100;
            this.racers[i].startAnimation();
         }
      }

   }

   /**
    * Phase 1 step. Every racer is set to mode 0 and advanced, then lateral moves run in draw
    * order, with a re-sort and overlap pass after each racer.
    */
   public final void updateSprint() {
         if(this.frameTick < 20) {
            ++this.stallTimer;
         }

         for(int i = 0; i < 5; ++i) {
            byte racer = this.rankOrder[i];
            this.resetRacer(racer);
            this.racers[racer].rollPace();
            this.racers[racer].accumulate(phase);
            this.sortByPosition();
            this.resolveRankOverlaps();
         }

         for(int i = 0; i < 5; ++i) {
            byte racer = this.drawOrder[i];
            byte action;
            // chooseAction never returns 1, so in this phase a racer can only take the moveBack
            // path or stay.
            if((action = this.chooseAction(racer)) == 1) {
               this.racers[racer].moveForward();
            } else if(action == 2) {
               this.racers[racer].moveBack();
            }

            this.racers[racer].tick(true);
            this.sortByY();
            this.resolveDrawOverlaps();
         }

         if(this.racers[this.rankOrder[0]].accumulated / 8 >= 100 * this.checkpoint * 8) {
            ++this.checkpoint;
         }

         if(this.racers[this.rankOrder[0]].accumulated == 0) {
            this.alertY = 240;
         }

         if(phase != 5) {
            this.scrollX += 20;
            this.bgOffset += 20;
         }

         // Unlike the later phases, scrollX is snapped to -180 here rather than shifted by 180.
         if(this.scrollX >= 0) {
            this.scrollX = -180;
         }

         if(this.bgOffset >= 0) {
            this.bgOffset = -64;
         }

         if(this.session.sceneId != 19) {
            // Outside scene 19, the sprint ends once the leader has passed a third of the goal.
            // For a goal of 3000 that means accumulated/8 above 1000, and scrollX restarts at 0
            // for drawIntro.
            if(this.racers[this.rankOrder[0]].accumulated / 8 > GameData.goals[this.sessionData.level] / 3) {
               phase = 2;
               this.scrollX = 0;
            }
         }

   }

   /**
    * Phase 3 step. Each racer gets a mode and pace from prepareRacer. A blocked racer is pinned
    * 336 (42 px) behind its blocker instead of advancing, then lateral moves and overlap passes
    * run.
    */
   public final void updateFinal() {

         for(int i = 0; i < 5; ++i) {
            byte racer = this.rankOrder[i];
            this.prepareRacer(racer);
            if(this.racers[racer].mode == 0 && RandomSource.nextInt(5) > 3) {
               this.racers[racer].spur();
            }

            this.racers[racer].rollPace();
            byte victim;
            if((victim = this.findBlocker(racer)) == -1) {
               this.racers[racer].accumulate(phase);
            } else {
               this.racers[racer].accumulated = racers[victim].accumulated - 336;
            }

            this.sortByPosition();
            this.resolveRankOverlaps();
            byte state;
            if((state = this.chooseState(racer)) == 1) {
               this.racers[racer].moveForward();
            } else if(state == 2) {
               this.racers[racer].moveBack();
            }

            this.racers[racer].tick(true);
         }

         this.sortByY();
         this.resolveDrawOverlaps();

         int remainingMeters;
         // Phase 4 begins once the leader is within 2400 of the goal, counting accumulated/8.
         if(this.racers[this.rankOrder[0]].accumulated / 8 >= GameData.goals[this.sessionData.level] - 2400) {
            phase = 4;
            this.stallTimer = 0;
         }

         if(this.racers[this.rankOrder[0]].accumulated / 8 >= 100 * this.checkpoint * 8) {
            // remainingMeters is always assigned, since the first operand of the && runs first.
            // The extra bound below 5 keeps the hazard slot within 0..3.
            if( ( remainingMeters = (GameData.goals[this.sessionData.level] - this.racers[this.rankOrder[0]].accumulated / 8) / 100 / 8 ) < 4  && remainingMeters >= 0) {
               this.alertY = -14;
            }

            if(remainingMeters > 0 && remainingMeters < 5) {
               switch(this.racers[0].level) {
               case 0:
               case 1:
               case 2:
                  this.hazardY[remainingMeters - 1] = -120;
                  break;
               case 3:
               // In this phase levels 3 and 4 start their hazard at -60 rather than -14.
               case 4:
                  this.hazardY[remainingMeters - 1] = -60;
               }
            }

            ++this.checkpoint;
         }

         if(this.racers[this.rankOrder[0]].accumulated == 0) {
            this.alertY = 240;
         }

         if(phase != 5 || this.alertY < finishLine) {
            this.scrollX += 20;
            this.bgOffset += 20;
         }

         if(this.scrollX > 0) {
            this.scrollX -= 180;
         }

         if(this.bgOffset >= 0) {
            this.bgOffset = -64;
         }

   }

   /**
    * Phase 2 step, the side view drawn by drawIntro. Modes come from prepareSpecialRacer, and any
    * racer with a positive position takes moveBack.
    */
   public final void updateSetup() {
         for(int i = 0; i < 5; ++i) {
            byte racer = this.rankOrder[i];
            this.prepareSpecialRacer(racer);
            this.racers[racer].rollPace();
            this.racers[racer].accumulate(phase);
            this.sortByPosition();
            this.resolveRankOverlaps();
         }

         for(int i = 0; i < 5; ++i) {
            byte racer = this.drawOrder[i];
            byte state = chooseFlag(racer);
            if(state == 1) {
               this.racers[racer].moveForward();
            } else if(state == 2) {
               this.racers[racer].moveBack();
            }

            this.racers[racer].tick(true);
            this.sortByY();
            this.resolveDrawOverlaps();
         }

         // Moves to phase 3 a further 1600 past the third-of-goal mark. For a goal of 6000 that is
         // beyond 3600.
         if(this.racers[this.rankOrder[0]].accumulated / 8 > GameData.goals[this.sessionData.level] / 3 + 1600) {
            phase = 3;
         }

         slideOffset = 0;
         if(this.racers[this.rankOrder[0]].accumulated / 8 >= 100 * this.checkpoint * 8) {
            ++this.checkpoint;
         }

   }

   public final void resetRacer(byte racer) {
      this.racers[racer].mode = 0;
   }

   /**
    * For a goal of 4000 and accumulated 16000, (32000 - 16000) / 1000 is 16. Energy 20 gives mode
    * 1, and energy 10 gives mode 0.
    */
   public final void classifyRacer(byte lane) {
         if((GameData.goals[this.sessionData.level] * 8 - this.racers[lane].accumulated) / 1000 > this.racers[lane].energy) {
            this.racers[lane].mode = 0;
         } else {
            this.racers[lane].mode = 1;
         }

   }

   /**
    * Leader gets mode 1. Every other racer gets mode 2 with a fixedPace: the leader's pace when
    * something blocks it, otherwise its own base pace.
    */
   public final void prepareRacer(byte lane) {
         int rating;
         if(lane == this.rankOrder[0]) {
            this.racers[lane].mode = 1;
         } else {
            this.racers[lane].mode = 2;
            if(this.findBlocker(lane) != -1) {
               this.racers[lane].fixedPace = this.racers[this.rankOrder[0]].pace;
            } else if((rating = this.racers[lane].basePace()) > this.racers[this.rankOrder[0]].pace) {
               // A pace above the leader's is cut to 80% if that is still above it. For
               // example, a rating of 50 against a pace of 30 gives 40.
               if(rating * 8 / 10 > this.racers[this.rankOrder[0]].pace) {
                  this.racers[lane].fixedPace = rating * 8 / 10;
               } else {
                  this.racers[lane].fixedPace = rating;
               }
            } else {
               this.racers[lane].fixedPace = rating;
            }
         }

         // This runs last so it overrides the earlier choice. While the player has a horse in the
         // race, that horse uses its base pace in mode 0 whenever it is spurred.
         if(this.session.playerEntered && lane == this.sessionData.pickedHorse && this.racers[lane].spurTimer > 0) {
            rating = this.racers[lane].basePace();
            this.racers[lane].fixedPace = rating;
            this.racers[lane].mode = 0;
         }

   }

   /**
    * Same pace rules as prepareRacer, but a chaser only gets mode 2 when it is blocked, has energy
    * of 25 or less, or has 4 or fewer checkpoints left. Otherwise it runs in mode 0.
    */
   public final void prepareSpecialRacer(byte lane) {
         if(lane == this.rankOrder[0]) {
            this.racers[lane].mode = 1;
         } else if(this.findBlocker(lane) != -1 || this.racers[lane].energy <= 25 || this.remainingCheckpoints() <= 4) {
            this.racers[lane].mode = 2;
            if(this.findBlocker(lane) != -1) {
               this.racers[lane].fixedPace = this.racers[this.rankOrder[0]].pace;
            } else {
               int rating;
               if((rating = this.racers[lane].basePace()) > this.racers[this.rankOrder[0]].pace) {
                  if(rating * 8 / 10 > this.racers[this.rankOrder[0]].pace) {
                     this.racers[lane].fixedPace = rating * 8 / 10;
                  } else {
                     this.racers[lane].fixedPace = rating;
                  }
               } else {
                  this.racers[lane].fixedPace = rating;
               }
            }
         } else {
            this.racers[lane].mode = 0;
         }

         // The player's spurred horse overrides the mode chosen above, as in prepareRacer.
         if(this.session.playerEntered && lane == this.sessionData.pickedHorse && this.racers[lane].spurTimer > 0) {
            int rating = this.racers[lane].basePace();
            this.racers[lane].fixedPace = rating;
            this.racers[lane].mode = 0;
         }

   }

   /**
    * Checkpoints left to the goal: a goal of 4000 holds 5, so after 2 have passed this returns 3.
    */
   public final int remainingCheckpoints() {
      return GameData.goals[this.sessionData.level] / 100 / 8 - this.checkpoint;
   }

   public final byte chooseFlag(byte lane) {
         byte result;
         if(this.racers[lane].position > 0) {
            result = 2;
         } else {
            result = 0;
         }

         return result;
   }

   /**
    * Blocked racers deeper than 16 flinch for 10, unless they are first in draw order. A racer at
    * position 0 never moves.
    */
   public final byte chooseAction(byte lane) {
         byte result;
         if(this.racers[lane].position > 0) {
            if(this.isClear(lane, false)) {
               result = 2;
            } else {
               result = 0;
            }

            if(this.findBlocker(lane) >= 0 && this.racers[lane].position > 8 && this.racers[lane].position > 16 && lane != this.drawOrder[0]) {
               this.racers[lane].startFlinch((byte)10);
            }
         } else {
            result = 0;
         }

         if(result != 1 && result != 2) {
            result = 0;
         }

         return result;
   }

   /**
    * Only a racer that findBlocker reports as blocked moves. It tries 2 down first, then 2 up, and
    * stays put if both probes fail.
    */
   public final byte chooseState(byte lane) {
         byte result = 0;
         if(this.findBlocker(lane) >= 0) {
            if(this.isClear(lane, true)) {
               result = 1;
            } else if(this.isClear(lane, false)) {
               result = 2;
            }
         }

         return result;
   }

   /**
    * The last sorted key goes to rankOrder[0]. With equal accumulated the higher slot number ranks
    * first: for racers 1 and 3 both at 100 the keys are 801 and 803, so racer 3 leads.
    */
   public final void sortByPosition() {
         byte size = 5;
         int[] keys = new int[size];

         // racer index kept in the low 3 bits so it survives the sort
         for(int i = 0; i < keys.length; ++i) {
            keys[i] = (this.racers[i].accumulated << 3) + i;
         }

         GameScene.insertionSort(keys, (byte)5);

         for(int i = 0; i < keys.length; ++i) {
            this.rankOrder[keys.length - 1 - i] = (byte)(keys[i] & 7);
         }

   }

   /**
    * The first sorted key goes to drawOrder[0], which drawTrack paints first.
    */
   public final void sortByY() {
         byte size = 5;
         int[] keys = new int[size];

         // racer index kept in the low 3 bits so it survives the sort
         for(int i = 0; i < keys.length; ++i) {
            keys[i] = (this.racers[i].position << 3) + i;
         }

         GameScene.insertionSort(keys, (byte)5);

         for(int i = 0; i < keys.length; ++i) {
            this.drawOrder[i] = (byte)(keys[i] & 7);
         }

   }

   /**
    * Overlap is tested before the random roll for each racer, so a real collision always reports
    * blocked. With four other racers the roll repeats up to four times per call.
    */
   public final boolean isClear(byte from, boolean forward) {
         for(byte i = 0; i < 5; ++i) {
            if(i != from) {
               byte leader = rankOrder[0];
               // The probe box is shifted 2 down (forward) or 2 up and tested against every other
               // racer. After each racer it passes, there is a random chance to report blocked
               // anyway. That chance is 1 in 4 in phase 1 and 1 in 2 otherwise, and applies only
               // when a 0..99 roll beats stability.
               if(this.rectsOverlap((this.racers[leader].accumulated - racers[from].accumulated) / 8, racers[from].position + (forward ? 2 : -2), 40, 8,
                (this.racers[leader].accumulated - racers[i].accumulated) / 8, racers[i].position, 40, 8)) {
                  return false;
               }

               if(RandomSource.nextInt(100) > this.racers[from].stability) {
                  if(phase == 1) {
                     if(RandomSource.nextInt(4) < 1) {
                        return false;
                     }
                  } else if(RandomSource.nextInt(2) < 1) {
                     return false;
                  }
               }
            }
         }

         return true;
   }

   /**
    * Example: leader at 8000, racer at 7200 with pace 80 gives a probe x of (800 - 80) / 8 = 90.
    * Another racer at 7600 sits at x 50, its box reaches 90, and at the same position it is
    * returned.
    */
   public final byte findBlocker(int racer) {
         for(byte i = 0; i < 5; ++i) {
            byte other;
            // Racers are scanned from last rank to first, so when several racers overlap, the one
            // furthest behind is returned. The probe is shifted by the racer's pace, so faster
            // racers see further ahead.
            if((other = rankOrder[5 - 1 - i]) != racer &&
             this.rectsOverlap((this.racers[rankOrder[0]].accumulated - racers[racer].accumulated - racers[racer].pace) / 8, racers[racer].position, 40, 8,
             (this.racers[rankOrder[0]].accumulated - racers[other].accumulated) / 8, racers[other].position, 40, 8)) {
               return other;
            }
         }

         return -1;
   }

   /**
    * Skips to a computed result. The race distance passed on is goal * 8 / 1000, so a goal of 4000
    * gives 32.
    */
   public final void assignTarget() {
         int distance = GameData.goals[this.sessionData.level] * 8 / 1000;
         byte[] results;
         // The first five results overwrite this race's block of lineup. The first three are
         // then named in this race's four name slots.
         System.arraycopy(results = session.menu.runRace(session.playerEntered, distance), 0, sessionData.lineup, 5 * this.session.raceNumber, 5);

         for(int i = 0; i < 3; ++i) {
            this.sessionData.lineupNames[4 * this.session.raceNumber + i] = this.racers[results[i]].name;
         }

         // The picked horse's name fills the fourth name slot whether or not it placed.
         if(this.sessionData.pickedHorse != -1) {
            this.sessionData.lineupNames[4 * this.session.raceNumber + 3] = this.racers[this.sessionData.pickedHorse].name;
         }

         // Setting scene 17 and transitioning hands over to the results without running the rest
         // of the race.
         this.session.nextSceneId = 17;
         this.session.transitioning = true;
   }

   public final void handleKey(int key) {

	   if(key == -7) {
		   engine.mode = 1;
		   engine.setScreen((byte)5);
	   } else if(key == -6) {
		   engine.mode = 1;
		   engine.setScreen((byte)3);
	   } else if(key == 35) {
		   engine.mode = 1;
		   engine.setScreen((byte)7);
	   } else if(key == 48) {
		   // Key 48 is ignored once the leader is within 1600 of the goal: for a goal of 4000,
		   // accumulated above 32000 - 12800 = 19200.
		   if(this.racers[this.rankOrder[0]].accumulated > GameData.goals[this.sessionData.level] * 8 - 12800) {
			   return;
		   }
		   this.assignTarget();
		   this.boosted = true;
	   } else if(session.playerEntered) {
		   // Any other key goes to the picked horse, and only when the player has entered the
		   // race.
		   this.racers[this.sessionData.pickedHorse].onKey(key);
	   }

   }

   /**
    * Renders the current phase, then the weather, the player's energy bar, and the position strip
    * with the flashing hints.
    */
   public final void draw(Graphics g) {

         switch(phase){
         case 0:
              this.drawTrack(g);
              // Countdown images change at ticks 5, 15 and 25, and none shows from 25 until the
              // start at 30.
              if(ticks < 5) 
                 Sprites.draw(g, 114, (240 - Sprites.spriteWidths[114])/2, 80);    
              else if(ticks < 15)
                     Sprites.draw(g, 113, (240 - Sprites.spriteWidths[113])/2, 80);
              else if(ticks < 25)
                  Sprites.draw(g, 112, (240 - Sprites.spriteWidths[112])/2, 80);

              break;

         case 1:
         case 3:
         case 4:
              this.drawTrack(g);
              break;

         case 2:
              this.drawIntro(g);
              break;

         case 5:
              // In phase 5 the track is drawn on frames where phaseFrame is a multiple of 3 or at
              // least 5.
              if(phaseFrame % 3 == 0 || phaseFrame >= 5) {
                 this.drawTrack(g);
              }
              break;

           default:
              break;
         }

         if(session.raining) {
            if(phase != 2) {
               this.drawSparks(g);
            } else
               this.drawStatic(g);
         }

         // Bar length is sprite 125's width times energy over stamina. A width of 60, energy 30
         // and stamina 120 give 15.
         if(this.session.playerEntered && this.ready) {
            Sprites.draw(g, 123, 6, 26);
        	g.drawRegion(9, 6, 38, Sprites.spriteWidths[125] * this.racers[this.sessionData.pickedHorse].energy / this.racers[this.sessionData.pickedHorse].stamina, 4, 0, 0);
            Sprites.draw(g, 124, 5, 36);
         }
         g.setColor(1);
         g.resetClip();
         g.setClip(0, 0, 240, 23);

         if(phase != 0  && phase != 5) {
        	 
            this.drawPositions(g);
            
            if(this.flashTimer > 20 && this.flashTimer < 40) {
               if(this.session.playerEntered) {
            	   
                  Sprites.draw(g, 76,  (  120 - (Sprites.spriteWidths[76] / 2)  ), 222);
               }
            } else if(this.racers[this.rankOrder[0]].accumulated / 8 < GameData.goals[this.sessionData.level] - 3200 && this.flashTimer > 60 && this.flashTimer < 80) {
               Sprites.draw(g, 75, (  120 - (Sprites.spriteWidths[75] / 2)  ), 222);
            }
         }

   }

   /**
    * Slot i appears once rankTimer exceeds 6 * i + 6, so slot 0 shows after 6 and slot 4 after 30.
    * Slots are 46 px apart from x 22.
    */
   public final void drawPositions(Graphics g) {

         for(int i = 0; i < 5; ++i) {
        	
        	// This unbraced if governs the whole if/else below it.
        	if(this.racers[this.rankOrder[0]].accumulated > 200 &&  rankTimer > 6 * i + 6)
        	
        		
            if(pickOrder[i] == this.sessionData.pickedHorse && this.session.playerEntered) {
               g.drawRegion( 100, 22 + i * 46, 5, Sprites.spriteWidths[laneColors[pickOrder[i]]], Sprites.spriteHeights[laneColors[pickOrder[i]]]
                   , Sprites.spriteX[laneColors[pickOrder[i]]], 
                  Sprites.spriteY[laneColors[pickOrder[i]]]);

            } else {
            	Sprites.draw(g, laneColors[pickOrder[i]], 22 + i * 46, 5);
                g.resetClip();

            }
            
         }

   }

   /**
    * Draws, in layers, the scrolling track, the hazard, the distance markers, the finish image,
    * fence rows, the racers and their overlays.
    */
   public final void drawTrack(Graphics g) {

         // In phase 5 the scenery freezes at the goal value. Otherwise it moves at half the
         // leader's accumulated/8 plus 90: a leader at 8000 gives 590.
         int trackPx;
         if(phase == 5) {
            trackPx = GameData.goals[this.sessionData.level];
         } else {
            trackPx = this.racers[this.rankOrder[0]].accumulated / 8 * 50 / 100 + 90;
         }

         int x;
         // Tiles start between -width and 0, so they always cover the left edge. With width 64 and
         // trackPx 590, 590 % 64 = 14 and the first tile sits at -50.
         for(x = -Sprites.imageWidths[91] + trackPx % Sprites.imageWidths[91]; x < 240; x += Sprites.imageWidths[91]) {
           if(session.dirtTrack) g.drawImage(92, x, 22);
           else g.drawImage(91, x, 22);
         }

         for(x = -Sprites.imageWidths[93] + trackPx % Sprites.imageWidths[93]; x < 240; x += Sprites.imageWidths[93]) {
            if(session.dirtTrack) g.drawImage(94, x , 97);
            else g.drawImage(93, x, 97);
         }

         // Only slot 5 is painted, using its value as the horizontal coordinate, and only while it
         // is between -50 and 240.
         for(int i = 0; i < this.hazardY.length; i++) {
            if(this.hazardY[i] > -50 && this.hazardY[i] < 240) {
               if(i != 5) {
                  ;
               } else {
            	   g.drawImage( 21, this.hazardY[i] , 96 - Sprites.imageHeights[21]);
               }
            }
         }

         int distanceLeft = GameData.goals[this.session.settings.level] - this.racers[this.rankOrder[0]].accumulated / 8;
        	 
         trackEndX = finishLine - 90 - distanceLeft;
         if(session.sceneId != 19) 
				
         for(x = 1; x < 5; ++x) {
            int offset = 210 - (distanceLeft - 100 * x * 8);
            int markerX = offset * 50 / 100 + 90;
            g.drawImage(22, markerX, 38);
            this.session.menu.smallText.drawText(g, markerX + Sprites.imageWidths[22] / 2 - 1, 43,String.valueOf(x), (byte)1);
            this.session.menu.smallText.drawText(g,  markerX + Sprites.imageWidths[22] / 2 - 1, 53, String.valueOf(0), (byte)1);
            this.session.menu.smallText.drawText(g,  markerX + Sprites.imageWidths[22] / 2 - 1, 63, String.valueOf(0), (byte)1);
            this.session.menu.smallText.drawText(g,  markerX + Sprites.imageWidths[22] / 2 - 1, 73, "M", (byte)1);
         }

         // Same half-scale mapping as the scenery, then capped so the finish image never passes
         // finishLine.
         trackEndX = trackEndX * 50 / 100 + 90;
         if(trackEndX <= finishLine ) {
         } else trackEndX = finishLine;
         if(this.session.sceneId != 19) 
         if(trackEndX > -14) {
            g.drawImage(26, trackEndX, 44);
            if(session.dirtTrack) {
               g.setColor(-11387602);
            } else {
               g.setColor(-11173871);
            }
            g.setClip(trackEndX + 22, 98, 6, 141);
            // While the line is still short of finishLine, each draw adds 20 more to scrollX.
            if(trackEndX < finishLine) {
               this.scrollX += 20;
            }
         }

         this.drawBanner(g, 85);
         g.resetClip();

         for(x = -90 + trackPx % 90; x < 290; x += 90) {
        	 g.drawImage(5,  x - 7,  88);
         }

         for(x = -80 + trackPx % 80; x < 290; x += 80) {
        	 g.drawImage(10,  x,  90);
         }

         this.drawBanner(g, 97);
         g.resetClip();

         for(x = -90 + trackPx % 90; x < 290; x += 90) {
        	 g.drawImage(5,  x - 31, 100);
         }

         // Racers are painted in draw order so lower positions overlap higher ones. The x formula
         // depends on whether the intro slide, the phase 5 slide-out or normal running applies.
         for(x = 0; x < 5; ++x) {
            int screenX;

                 // Intro slide: racers enter from x 228 and slideOffset grows by 5 per frame, one
                 // per racer. It ends when 228 - slideOffset drops below 80, at slideOffset 149.
                 if(!this.introDone) {
                    screenX = 228 + (this.racers[this.rankOrder[0]].accumulated - this.racers[this.drawOrder[x]].accumulated) / 8 - this.slideOffset;
                    ++this.slideOffset;
                    if(-this.slideOffset + 210 + 18 < 80) {
                       this.introDone = true;
                    }
                 } else if(phase == 5) {
                    // In phase 5, x is measured from the goal rather than the leader, and the
                    // growing slideOffset carries the field off to the left.
                    screenX = 80 + (GameData.goals[this.session.settings.level] - this.racers[this.drawOrder[x]].accumulated / 8) - this.slideOffset;
                    ++this.slideOffset;
                 } else {
                    screenX = 80 + (this.racers[this.rankOrder[0]].accumulated - this.racers[this.drawOrder[x]].accumulated) / 8;
                 }

                 this.racers[this.drawOrder[x]].drawFront(g, (short)screenX, this.session.dirtTrack);
            // Image 4 is drawn at 206 plus the leader's accumulated/8 and is dropped once that
            // distance reaches 240.
            if(this.racers[this.rankOrder[0]].accumulated / 8 < 240) {
            	g.drawImage(4, 206 + this.racers[this.rankOrder[0]].accumulated / 8, 156 - 21 * this.drawOrder[4 - x]);
            }

            if(this.drawOrder[x] == this.sessionData.pickedHorse && this.session.sceneId != 19) {
            	g.resetClip();
               // Marker 45 sits 24 px right of the picked horse, clamped to 236 so it stays on
               // screen.
               screenX = screenX + 24;
               if(screenX > 236) {
                  screenX = 236;
               }
               g.drawImage(45, screenX, 90 + this.racers[this.sessionData.pickedHorse].position - 12);
             
            }
         }

         this.drawBanner(g, 213);
         g.resetClip();

         for(x = -90 + trackPx % 90; x < 290; x += 90) {
        	 g.drawImage(5,x - 17, 216);
         }

         for(x = -80 + trackPx % 80; x < 290; x += 80) {
        	 g.drawImage( 10,x - 25, 216);
         }

         this.drawBanner(g, 226);
         g.resetClip();

         for(x = -90 + trackPx % 90; x < 290; x += 90) {
        	 g.drawImage(5,  x - 32, 229);
         }

         g.resetClip();
   }

   /**
    * Phase 2 view. scrollX restarts at 0 on entry and drops by 1 each draw, so the poles every 135
    * px and image 24 move left. Racers are drawn from behind at 150 plus their gap to the leader.
    */
   public final void drawIntro(Graphics g) {

         Sprites.draw(g, 98, 0, 0);
         Sprites.draw(g, 98, 0, 23);

         for(int i = 0; i < 6; ++i) {
            int x = 104 + i * 135;
            if(x + this.scrollX < 240) {
               Sprites.draw(g, 99, x + this.scrollX, 97 - Sprites.spriteHeights[99]);
            }
         }

         g.resetClip();
         g.drawImage(24, this.scrollX, 97 - Sprites.imageHeights[24]);
         --this.scrollX;
         g.resetClip();

         // The frame is advanced before drawing, so sprite 4 shows its next timed frame.
         this.advanceAnim(4);
         this.drawSprite(g, 4, 0, 1, 0, session.dirtTrack);

         for(int i = 0; i < 5; ++i) {
            short x = (short)(150 + (this.racers[this.rankOrder[0]].accumulated - this.racers[this.rankOrder[i]].accumulated) / 8);
            this.racers[this.rankOrder[i]].drawBack(g, x, session.dirtTrack);
         }

   }

   public final void drawSprite(Graphics g, int spriteId, int x, int y, int flipMirror, boolean mirrored) {
         this.drawSpriteFrame(g, spriteId, this.animFrame, x, y, flipMirror, mirrored);
   }

   /**
    * Builds one frame from parts. partStart[frameStart[sprite] + frame] up to the next entry gives
    * the part range, and each part is a whole image or a region of an atlas image.
    */
   public final void drawSpriteFrame(Graphics g, int sprite, int frame, int x, int y, int flip, boolean mirrored) {
         short frameW = Sprites.frameWidths[sprite];
         short frameH = Sprites.frameHeights[sprite];
         int imageId = 0;
         int dstX = 0;
         int dstY = 0;
         int offsetX = Sprites.frameOffsetX[sprite];
         int offsetY = Sprites.frameOffsetY[sprite];
         // Flip 1 mirrors across the frame width and flip 2 across its height, reflecting both the
         // anchor and each part.
         if(flip == 1) {
            offsetX = frameW - offsetX;
         } else if(flip == 2) {
            offsetY = frameH - offsetY;
         }

         short partStart = Sprites.frameStart[sprite];
         short partEnd = Sprites.partStart[partStart + frame + 1];
         int arrIdx = Sprites.partStart[partStart + frame];

         while(arrIdx < partEnd) {


                imageId = Sprites.partIndex[arrIdx];
                short objWidth;
                short objHeight;
                short srcX;
                short srcY;
                if(Sprites.partIsSprite[arrIdx] == 0) {
                   if(mirrored) {
                      if(imageId == 18) {
                         imageId = 19;
                      } else if(imageId == 19) {
                         imageId = 18;
                      }
                   }

                   objWidth = Sprites.imageWidths[imageId];
                   objHeight = Sprites.imageHeights[imageId];
                   srcX = 0;
                   srcY = 0;
                } else  {

                   // Mirroring swaps paired sprite ids 115 and 116, 117 and 118, and moves 119 to
                   // 120.
                   if(mirrored) {
                      if(imageId != 115 && imageId != 117 && imageId != 119 ) {
                         if(imageId == 116 || imageId == 118 ) {
                            --imageId;
                         }
                      } else {
                         ++imageId;
                      }
                   }

                   objWidth = Sprites.spriteWidths[imageId];
                   objHeight = Sprites.spriteHeights[imageId];
                   srcX = Sprites.spriteX[imageId];
                   srcY = Sprites.spriteY[imageId];
                   mirrorX = false;
                   mirrorY = false;
                   // Sprites 33, 34 and 100 are mirrored by using the next alias image id instead.
                   if(mirrored) {
                      if(imageId != 33 && imageId != 34) {
                         if(imageId == 100) {
                            mirrorX = true;
                         }
                      } else {
                         mirrorX = true;
                      }
                   }

                   imageId = Sprites.spriteAlias[imageId];
                   if(mirrorX) {
                      ++imageId;
                   } else if(mirrorY) {
                      --imageId;
                   }
                }

                if(flip == 0){
                   dstX = Sprites.partX[arrIdx];
                   dstY = Sprites.partY[arrIdx];
                } else if(flip == 1) {
                   // Example for flip 1: frame width 50, part x 10 and part width 20 give a
                   // destination x of 20.
                   dstX =  frameW - Sprites.partX[arrIdx] - objWidth;
                   dstY =  Sprites.partY[arrIdx];
                } else if(flip == 2) {
                   dstX =  Sprites.partX[arrIdx];
                   dstY =  frameH - Sprites.partY[arrIdx] - objHeight;
                }

                // The part's own flags are XORed with the frame flip.
                g.drawRegion(imageId, dstX - offsetX + x, dstY - offsetY + y, objWidth, objHeight, srcX, srcY, Sprites.partFlags[arrIdx] ^ flip);

            ++arrIdx;
         }

   }

   /**
    * Adds frameStep to the tick and advances at most one frame per call, wrapping by the sprite's
    * frame count. With duration 6, step 4 and tick 3, the tick becomes 7, then 1, and the frame
    * moves on.
    */
   public final void advanceAnim(int spriteId) {
	   
	         int frameIndex = animFrame;
	         int delay = frameTick;
	         short segStart = Sprites.frameStart[spriteId];
	         int segEnd = Sprites.frameStart[spriteId + 1] - segStart;
	         byte frameDelay = Sprites.frameDuration[segStart + frameIndex];
	         int nextTick = delay + Sprites.frameStep;
	         if(nextTick >= frameDelay) {
	            nextTick -= frameDelay;
	            frameIndex = (frameIndex + 1) % segEnd;
	         }

	         this.animFrame = frameIndex;
	         this.frameTick = nextTick;
	  
   }

   /**
    * Two copies side by side of the base sprite (2 on dirt, 0 otherwise) 16 px below y, with
    * sprite 1 drawn at y itself.
    */
   private void drawBanner(Graphics g, int y) {

         g.resetClip();
         if(session.dirtTrack) {
        	 Sprites.draw(g, 2, 0, y + 16);
        	 Sprites.draw(g, 2, Sprites.spriteWidths[2], y + 16);
         } else {
        	 Sprites.draw(g, 0, 0, y + 16);
        	 Sprites.draw(g, 0, Sprites.spriteWidths[0], y + 16);
         }
        	 Sprites.draw(g, 1, 0, y);
        	 Sprites.draw(g, 1, Sprites.spriteWidths[1], y);
   }

   /**
    * Random streaks each frame: 35 rects of 2 by 12 over the top 216 rows. drawStatic draws the
    * same streaks 1 px wide for the phase 2 view.
    */
   public final void drawSparks(Graphics g) {

         g.resetClip();
         g.setColor(12435133);

         for(int i = 0; i < 35; ++i) {
            int x = RandomSource.nextInt(240);
            int y = RandomSource.nextInt(216);
            g.fillRect(x, y, 2, 12);
         }

   }

   public final void drawStatic(Graphics g) {

         g.resetClip();
         g.setColor(12435133);

         for(int i = 0; i < 35; ++i) {
            int x = RandomSource.nextInt(240);
            int y = RandomSource.nextInt(216);
            g.fillRect(x, y, 1, 12);
         }

   }
}
