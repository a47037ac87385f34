/*
 * Renders a music-synced demo: each frame it reads track values from Moonlander, draws the scene
 * picked by the "scene" value into layer l1, copies that layer to the screen, then lays an
 * optional image and a fade-to-black over it. A PostFX vignette and saturation pass follows, and
 * the frame may then be saved. Colors are random pixels of palette.png, so the palette, like the
 * scene layouts, depends on the noise and random seeds. A seed manager reads those seeds from
 * seed.txt, steps through them with the mouse wheel and edits them with keys. setup must load the
 * seeds and the palette image before getPalette runs, and must build the sponge before that scene
 * draws.
 */
import ch.bildspur.postfx.builder.PostFX;

import com.hamoid.VideoExport;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.event.MouseEvent;

/**
 * Every field initializer below runs in declaration order, so BPM must stay above BPS and
 * MAX_LENGTH above lastFrameSuggestion.
 */
public class sketch_20180101_aon_dihalt extends PApplet {

	/**
	 * Both VideoExport and PostFX are set up once; only fx is used each frame, by draw.
	 */
	VideoExport _videoExport;
	PostFX fx;

	/**
	* SETTINGS
	*/
	boolean SAVE_VIDEO = false;
	/**
	 * Drives frameRate in setup and the frame math below.
	 */
	int FPS = 60;
	/**
	 * Length in frames: 60 * 69 = 4140.
	 */
	int MAX_LENGTH = FPS * 69;
	String tune = "alpha-c_-_aon.mp3";
	float BPM = 122;
	/**
	 * A fixed row value that nothing in the shown code reads.
	 */
	int LAST_ROW = 224; 
	
	/**
	 * Filled from random palette.png pixels; the scenes index it up to palette[4], so it needs at
	 * least five entries (getPalette(20) gives 20).
	 */
	int[] palette;
	
	/**
	 * Float division, since BPM is a float: 60 / 122 is about 0.4918 seconds per beat.
	 */
	float BPS = 60 / BPM;
	/**
	 * Frames per beat, rounded up: 0.4918 * 60 = 29.51 gives 30.
	 */
	int SWITCH_EVERY = ceil(BPS * FPS);
	/**
	 * The length cut down to a whole number of beats, using integer division: 4140 / 30 = 138, and
	 * 138 * 30 = 4140.
	 */
	int lastFrameSuggestion = floor(MAX_LENGTH / SWITCH_EVERY) * SWITCH_EVERY;
	
	int frameOffset = 0;
	int frameDelta = 0;
	/**
	 * With offset 0 and delta 0 this is (4140 + 0) * max(1, 0) = 4140; saveFrames stops on this
	 * frame.
	 */
	int LAST_FRAME = (lastFrameSuggestion + frameOffset) * max(1, frameDelta);

	Moonlander _moon;
	/**
	 * Reset to 0 at the start of each draw, so in this frame the tickTime terms add no rotation in
	 * the item and side-torus scenes.
	 */
	float tickTime = 0;
	
	/**
	* HELPER
	*/
	float _noiseScale = 0.02f;
	float _noiseOffsetX;
	float _noiseOffsetY;
	float _previousNoiseOffsetX = 0;
	float _previousNoiseOffsetY = 0;
	float STEPSIZE = 30;

	PImage bg;
	// SETUP
	int W = 1920;
	int H = 1080;
	/**
	 * Only l1 is drawn to and shown; l2 and l3 are allocated at full size in setup.
	 */
	PGraphics l1; 
	PGraphics l2;
	PGraphics l3;

	float currentBlendMode = 0;
	int frameStart = 0;
	int[] previousPalette = {};
	int[] currentPalette = {};

	/**
	 * Holds the last "scene" track value that switchScene read.
	 */
	int _sceneID = 0;
	int IMAGES = 2;
	/**
	 * Filled in setup from 0.png and 1.png; draw picks one by the imgIdx track modulo IMAGES.
	 */
	PImage[] images = new PImage[IMAGES];
	PImage black;

	/**
	 * Order matters: initSeedManager seeds noise and random from seed.txt, and initUtils loads
	 * palette.png. Only then can getPalette pick colors, so the palette repeats for a given seed.
	 */
	public void setup() {
		frameRate(FPS);
		noiseDetail(8);
		initSeedManager();
		initUtils();
		
		palette = getPalette(20);

		l1 = createGraphics(width, height, P3D);
		l2 = createGraphics(width, height, P3D);
		l3 = createGraphics(width, height, P3D);

		_finalScreen = createGraphics(width,height, P2D);
		fx = new PostFX(this);
		
		// Three menger passes turn the single root box into 7^3 = 343 boxes, each 1600 / 27 = 59.3
		// units across (root size 1920 / 1.2).
		initSponge();
		for (int i = 0; i < 3; i++) {
			menger();	
		}
		for(int i = 0 ; i < IMAGES ; i++) {
			String imageName = i + ".png";
			images[i] = loadImage(imageName);
		}
		black = loadImage("black.png");

		// The soundtrack and sync start last, after all assets are loaded; draw calls _moon.update
		// before reading any track value.
		_moon = Moonlander.initWithSoundtrack(this, tune, (int)BPM, 8);
		_moon.start();
	}

	/**
	 * A positive wheel count steps back through the seeds and any other count steps forward. The
	 * chosen pair goes into both generators, and refresh(true) keeps it while re-rolling the
	 * palette.
	 */
	public void mouseWheel(MouseEvent event) {
		float e = event.getCount();
		int[] newSeed = e > 0 ? getPreviousSeed() : getNextSeed();
		NOISE_SEED = newSeed[0];
		RANDOM_SEED = newSeed[1];
		noiseSeed(NOISE_SEED);
		randomSeed(RANDOM_SEED);
		refresh(true);
	}

	/**
	 * keepSeed false first moves to the next seed. In either case the palette is rebuilt, and
	 * since random() was just reseeded, the same seed gives the same 20 colors.
	 */
	public void refresh(Boolean keepSeed) {
		frameStart = frameCount;
		if (!keepSeed) {
			int[] newSeed = getNextSeed();
			NOISE_SEED = newSeed[0];
			RANDOM_SEED = newSeed[1];
			noiseSeed(NOISE_SEED);
			randomSeed(RANDOM_SEED);
		}
		palette = getPalette(20);
	}

	/**
	 * Each frame runs in this order: sync update, scene into l1, l1 to screen, image overlay,
	 * black fade, PostFX, optional FPS overlay, then frame saving. PostFX sees everything drawn
	 * before it.
	 */
	public void draw() {
		_moon.update();
		tickTime = 0;

		// A track value is mapped to a mode by max(0, value) % 9, so 11 gives SUBTRACT and any
		// negative value gives BLEND.
		int[] blendmodes = {
			BLEND,
			ADD,
			SUBTRACT,
			DARKEST,
			LIGHTEST,
			EXCLUSION,
			MULTIPLY,
			SCREEN,
			REPLACE
		};

		background(0);
		switchScene();
		
		// scene render
		l1.beginDraw();
		// Draws the finished scene layer onto the main canvas.
		image(l1, 0, 0);
		l1.endDraw();
		// image effect
		if((int)_moon.getValue("imgIdx") > -1) {
			// imgAlpha is expected in 0..1: 0.5 gives round(127.5) = 128.
			tint(255, round(255*(float)_moon.getValue("imgAlpha")));
			blendMode(blendmodes[max(0, (int)_moon.getValue("blendImg")) % blendmodes.length]);

			// The index wraps by IMAGES, so imgIdx 3 shows images[1].
			PImage img = images[max(0, (int)_moon.getValue("imgIdx")) % IMAGES];
			image(img, 0, 0, width, height);
			// Put back to BLEND so the black fade and later draws are not affected.
			blendMode(BLEND);
		}
		// fade to black 
		tint(255, round(255*(float)_moon.getValue("blackFade")));
		image(black, 0, 0, width, height);
		// Clears the tint so later image calls are drawn at full opacity.
		tint(255);

		// postFX
		fx.render()
			.vignette(0.3f, 0.3f)
			.saturationVibrance(_saturation, _vibrance)
			.compose();
	
		// fullscreen effects
		if (SHOW_FPS) {
		    // _finalScreen is cleared each time, so only this frame's FPS text is laid over the
		    // image.
		    _finalScreen.beginDraw();
			_finalScreen.clear();
			_finalScreen.blendMode(MULTIPLY);
			showFPS();
			_finalScreen.endDraw();
			image(_finalScreen, 0, 0);
		}
		
		// logic
		saveFrames();
	}

	/**
	 * l1 is cleared before the scene call. The side-torus scene sets no background, so without the
	 * clear its frames would pile up. Scene values with no case leave l1 empty and show only the
	 * black background and overlays.
	 */
	public void switchScene() {
		_sceneID = (int)_moon.getValue("scene");

		l1.beginDraw();
		l1.clear();
		l1.endDraw();

		switch(_sceneID) {
			case 0:
				torusTunnel(l1);
				break;
			case 1:
				menger_invert(l1);
				break;
			case 2:
				ballonIntro(l1);
				break;
			case 3:
				scene_torus_tunnel_side(l1);
				break;
			case 4:
				scene_3D_gundamface(l1);
				break;
		}
	}

	public void drawRed() {
		background(0xff0000);
	}

	public void drawBlue() {
		background(0x00ffff);
	}

	/**
	 * POST FX 
	 */
	float _saturation = 0.1f;
	float _vibrance = 0.1f;
	float _contrast = 1.05f;
	int _bloomStrength = 2;
	float _bloomBlur = 10;

	/**
	 * 
	 * -----------------------------------
	 * - SCENE RENDER
	 * -----------------------------------
	 * 
	 */

	ArrayList<Box> sponge;

	public void mousePressed() {
		println("frameCount:", frameCount);
	}

	/**
	 * Node of the sponge tree: pos is its center and r its size. detail is a sphere resolution of
	 * 3, 4 or 5, drawn from random() when the box is built.
	 */
	class Box {
		
		PVector pos;
		float r;
		int detail;

		Box(float x, float y, float z, float r_) {
			pos = new PVector(x, y, z);
			r = r_;
			detail = 3 + PApplet.parseInt(random(3));
		}

		/**
		 * Of the offsets tried, only those with |x| + |y| + |z| below 2 pass: the center and its
		 * six axis neighbors. That gives 7 children, each spaced and sized at r / 3.
		 */
		public ArrayList<Box> generate() {
			ArrayList<Box> boxes = new ArrayList<Box>();
			for (int x = -2; x < 4; x++) {
				for (int y = -2; y < 3; y++) {
					for (int z = -2; z < 3; z++) {
						int sum = abs(x) + abs(y) + abs(z);

						float newR = r / 3;

						if (sum < 2) {
							Box b = new Box(pos.x + x * newR, pos.y + y * newR, pos.z + z * newR, newR);
							boxes.add(b);
						}
					}
				}
			}

			return boxes;
		}

		/**
		 * Noise is seeded with 0 here so the wobble does not change with the chosen seed, then
		 * restored to NOISE_SEED. The noise value n moves the box up to 50 units per axis, sets
		 * its color between palette[1] and palette[2], and scales the sphere radius to n * r. A
		 * pulse adds 0 to 6 to the radius over about 251 frames.
		 */
		public void show(PGraphics layer) {
			noiseSeed(0);
			float speed = frameCount / 200f;

			layer.pushMatrix();

			float n = noise(pos.x + 0, pos.y + 0, pos.z + speed);
			float dia = n * r;
			layer.translate(pos.x + n * 50, pos.y + n * 50, pos.z + n * 50);
			layer.fill(lerpColor(palette[1], palette[2], n));
			layer.rotateX(360 * n / (80));
			layer.rotateY(-360 * n / (80));
			layer.rotateZ(360 * n / (80));
			layer.sphereDetail(detail);
			layer.sphere(dia + (sin(frameCount/40f)+1) * 3);
			layer.popMatrix();
			
			noiseSeed(NOISE_SEED);
		}
	}

	/**
	 * The root box sits at the origin with size width / 1.2, which is 1600 at the 1920 width.
	 */
	public void initSponge() {
		sponge =  new ArrayList<Box>();
	  	Box b = new Box(0, 0, 0, width / 1.2f);
	  	sponge.add(b);
	}

	/**
	 * Replaces the whole list with the children of every box, so each call multiplies the count by
	 * 7.
	 */
	public void menger() {
	  ArrayList<Box> next = new ArrayList<Box>();

	  for (Box b : sponge) {
		ArrayList<Box> newBoxes = b.generate();
		next.addAll(newBoxes);
	  }

	  sponge = next;
	}
	
	/**
	 * Each tube segment becomes one quad strip running between angle seg and seg + 1 around the
	 * main ring. Both angles start 45 degrees in, and a tube_radius of 0 falls back to radius / 2.
	 */
	public void torus(PGraphics layer, float radius, float tube_radius, int circle_parts, int tube_segments) {
		float offset = 0; // You can adjust the XYZ offset of the torus

		// Adjust this value if you want a more hollow or fat torus
		if (tube_radius == 0) tube_radius = radius / 2.0f; // radius / 2 to radius / 4

		// How smooth the torus is: circle_parts on the circle segment and tube_segments tube segments
		float circle_angle = radians(360.0f / circle_parts);
		float tube_angle = radians(360.0f / tube_segments);

		// One quad strip per tube segment
		for (int seg = 0; seg < tube_segments; seg++) {
			// This creates the torus shape
			layer.beginShape(QUAD_STRIP);
			// idx steps by 2 and stops at circle_parts, which should be even for the last pair to
			// land on 360° and close the tube. For 12 that gives 7 pairs and 6 quads.
			for (int idx = 0; idx < circle_parts + 1; idx += 2) { // Increase idx by 2
				float x1 = (radius + tube_radius * cos(idx * circle_angle + radians(45))) * cos(seg * tube_angle + radians(45));
				float y1 = (radius + tube_radius * cos(idx * circle_angle + radians(45))) * sin(seg * tube_angle + radians(45));
				float z1 = tube_radius * sin(idx * circle_angle + radians(45));

				// Calculate coordinates for the second point in the pair
				float x1_next = (radius + tube_radius * cos(idx * circle_angle + radians(45))) * cos((seg + 1) * tube_angle + radians(45));
				float y1_next = (radius + tube_radius * cos(idx * circle_angle + radians(45))) * sin((seg + 1) * tube_angle + radians(45));
				float z1_next = tube_radius * sin(idx * circle_angle + radians(45));

				// Draw the two points for the outer shape
				layer.vertex(x1 + offset, y1 + offset, z1 + offset);
				layer.vertex(x1_next + offset, y1_next + offset, z1_next + offset);
			}
			layer.endShape();
		}
	}

	/**
	 * Draws a closed prism or frustum along z: radius r1 at -h/2 and r2 at +h/2, so r1 = 0 gives a
	 * pyramid. The angle uses integer division: 5 sides gives 72 and 6 gives 60.
	 */
	public void cylinder(int sides, float r1, float r2, float h, PGraphics l){
		float angle = 360 / sides;
		float halfHeight = h / 2;

		// top
		l.beginShape();
		for (int i = 0; i < sides; i++) {
			float x = cos( radians( i * angle ) ) * r1;
			float y = sin( radians( i * angle ) ) * r1;
			l.vertex( x, y, -halfHeight );    
		}
		l.endShape(CLOSE);

		// bottom
		l.beginShape();
		for (int i = 0; i < sides; i++) {
			float x = cos( radians( i * angle ) ) * r2;
			float y = sin( radians( i * angle ) ) * r2;
			l.vertex( x, y, halfHeight );    
		}
		l.endShape(CLOSE);

		// draw body
		l.beginShape(TRIANGLE_STRIP);
		// Running to sides inclusive repeats the start angle so the side wall closes.
		for (int i = 0; i < sides + 1; i++) {
			float x1 = cos( radians( i * angle ) ) * r1;
			float y1 = sin( radians( i * angle ) ) * r1;
			float x2 = cos( radians( i * angle ) ) * r2;
			float y2 = sin( radians( i * angle ) ) * r2;
			l.vertex( x1, y1, -halfHeight ); 
			l.vertex( x2, y2, halfHeight ); 
		}
		l.endShape(CLOSE);
	}

	/**
	 * Draws on the main canvas, not a layer: a six-sided prism turned by 30 degrees and stretched
	 * three times along y. Top and bottom share one radius.
	 */
	public void drawCylinderElipse(float r1, float h){
		float r2 = r1;
		int sides = 6;
		float angle = 360 / sides;
		float halfHeight = h / 2;
		float rHeight = r1 * 3;
		float offsetRot = radians(30);

		// top
		beginShape();
		for (int i = 0; i < sides; i++) {

			float x = cos(offsetRot + radians( i * angle ) ) * r1;
			float y = sin(offsetRot + radians( i * angle ) ) * rHeight;
			vertex( x, y, -halfHeight );    
		}
		endShape(CLOSE);

		// bottom
		beginShape();
		for (int i = 0; i < sides; i++) {
			float x = cos(offsetRot + radians( i * angle ) ) * r2;
			float y = sin(offsetRot + radians( i * angle ) ) * rHeight;
			vertex( x, y, halfHeight );    
		}
		endShape(CLOSE);

		// draw body
		beginShape(TRIANGLE_STRIP);
		for (int i = 0; i < sides + 1; i++) {
			float x1 = cos(offsetRot + radians( i * angle ) ) * r1;
			float y1 = sin(offsetRot + radians( i * angle ) ) * rHeight;
			float x2 = cos(offsetRot + radians( i * angle ) ) * r2;
			float y2 = sin(offsetRot + radians( i * angle ) ) * rHeight;
			vertex( x1, y1, -halfHeight ); 
			vertex( x2, y2, halfHeight ); 
		}
		endShape(CLOSE);
	}

	/**
	 * Same torus as the layer version but with a fixed resolution. When a texture is given it is
	 * bound with NORMAL texture mode before the vertices are added.
	 */
	public void torus(float radius, float tube_radius, PGraphics l, PImage texture) {
		float offset = 0; // You can adjust the XYZ offset of the torus

		// Adjust this value if you want a more hollow or fat torus
		if (tube_radius == 0) tube_radius = radius / 2.0f; // radius / 2 to radius / 4

		// How smooth the torus is: 12 parts on the circle segment and 21 tube segments
		int circle_parts = 12;
		float circle_angle = radians(360.0f / circle_parts);
		int tube_segments = 21;
		float tube_angle = radians(360.0f / tube_segments);

		// One quad strip per tube segment
		for (int seg = 0; seg < tube_segments; seg++) {
			// This creates the torus shape
			l.beginShape(QUAD_STRIP);
			if(texture != null) {
				l.textureMode(NORMAL);
				l.texture(texture);
			}
			
			for (int idx = 0; idx < circle_parts + 1; idx += 2) { // Increase idx by 2
			float x1 = (radius + tube_radius * cos(idx * circle_angle + radians(45))) * cos(seg * tube_angle + radians(45));
			float y1 = (radius + tube_radius * cos(idx * circle_angle + radians(45))) * sin(seg * tube_angle + radians(45));
			float z1 = tube_radius * sin(idx * circle_angle + radians(45));

			// Calculate coordinates for the second point in the pair
			float x1_next = (radius + tube_radius * cos(idx * circle_angle + radians(45))) * cos((seg + 1) * tube_angle + radians(45));
			float y1_next = (radius + tube_radius * cos(idx * circle_angle + radians(45))) * sin((seg + 1) * tube_angle + radians(45));
			float z1_next = tube_radius * sin(idx * circle_angle + radians(45));

			// Draw the two points for the outer shape
			l.vertex(x1 + offset, y1 + offset, z1 + offset);
			l.vertex(x1_next + offset, y1_next + offset, z1_next + offset);
			}
			l.endShape();
		}
	}

	/**
	 * Places the three ±1 by ±t rectangles of an icosahedron's vertex set. For radius 5, t = (1 +
	 * 2.236) / 2 = 1.618.
	 */
	public void icosahedron(float radius, PGraphics l) {
		float t = (1.0f + sqrt(radius)) / 2.0f;
		
		l.beginShape(QUAD_STRIP);

		l.beginShape(QUAD_STRIP);
		l.vertex(-1, t, 0);
		l.vertex(1, t, 0);
		l.vertex(-1, -t, 0);
		l.vertex(1, -t, 0);

		l.vertex(0, -1, t);
		l.vertex(0, 1, t);
		l.vertex(0, -1, -t);
		l.vertex(0, 1, -t);

		l.vertex(t, 0, -1);
		l.vertex(t, 0, 1);
		l.vertex(-t, 0, -1);
		l.vertex(-t, 0, 1);
		l.endShape();
	}
	
	/**
	* 
	* SCENE: TORUS TUNNEL
	* 
	*/
	public void torusTunnel(PGraphics layer) {
		// offsetZ swings in -1..1 and is divided by 500 below, so the tunnel only tilts slightly.
		float offsetZ = sin(frameCount/20f);
		float rotOffset = frameCount / 100f;
		layer.beginDraw();
		
		layer.background(palette[0]);
		layer.stroke(palette[0]);
		layer.strokeWeight(1/360f * width);

		float FOV = (float)_moon.getValue("FOV");
		// The eye distance is (height/2) / tan(PI*30/FOV). At FOV 180 that is 540 / tan(30
		// degrees), about 935.
		layer.camera(width/2.0f, height/2.0f, (height/2.0f) / tan(PI*30.0f / FOV),
		width/2.0f, height/2.0f, 0, 0, 1, 0);
		// The near and far planes are cameraZ / FOV and cameraZ * FOV, so a larger FOV value
		// widens the depth range at both ends.
		float cameraZ = ((height/2.0f) / tan(PI*FOV / 360.0f));
		layer.perspective(PI/1.7f, (float)width/height, cameraZ/FOV, cameraZ*FOV);

		int depth = 100;
		for (int z = 0; z < depth; z++) {
			// 100 / depth is integer 1, so alpha falls from 100 at z = 0 to 1 at z = 99. Rings
			// alternate between palette[2] and palette[3].
			if (z%2 == 0) layer.fill(red(palette[2]), green(palette[2]), blue(palette[2]), 100 - (100 / depth * z));
			else 		  layer.fill(red(palette[3]), green(palette[3]), blue(palette[3]), 100 - (100 / depth * z));

			layer.pushMatrix();
			layer.translate(width / 2, height / 2, z * 10);
			layer.rotateY(offsetZ / 500);
			layer.rotateX(-offsetZ / 500);
			layer.rotateZ(z * 10 + rotOffset / 2);
			// With little tilt this lands ring z at about z*10 - z*100 = -90z, so ring 99 sits
			// near -8910.
			layer.translate(0, 0, -z * 100);
			torus(layer, 300, 150, 12, 12);
			layer.popMatrix();
		}

		layer.endDraw();
	}

	/**
	 * 
	 * SCENE: LINES IN THE SEA
	 * 
	 */
	public void lineSea(PGraphics layer) {
		layer.beginDraw();
		layer.background(palette[0]);
		// The camera moves back 0.4 units per frame, starting 800 units back (10/24 of 1920).
		float speed = frameCount / 2.5f;
		float camZ = -speed - 10/24f * width;
		
		layer.camera(width/2.0f, height/2.0f, (height/2.0f) / tan(PI*33.75f / 180.0f) + camZ,
			width/2.0f, height/1.4f, camZ, 0, 1, 0);

		layer.strokeJoin(ROUND);
		int TILES = 500;
		float dist =  1/120f * width;
		for (float z = 0; z < TILES; z+=1) {	
			layer.pushMatrix();

			// strokeWeight mapping lol
			float window = 30;
			// A 1-to-0 fade over 30 tiles starting at z = speed / dist. With dist 16 at frame 400,
			// tiles up to z = 10 get 1 and tile 40 gets 0.
			float strokeWeight = max(0, min(1, (1/window) * (window-((z - speed/dist)))));
			float strokeWeight2 = strokeWeight*strokeWeight*strokeWeight;
			int stroke = lerpColor(palette[3], palette[2], strokeWeight);
			stroke = color(red(stroke), green(stroke), blue(stroke), strokeWeight * 150.0f);
			layer.stroke(stroke);

			int fill = lerpColor(palette[1], stroke, 1-strokeWeight);
			layer.fill(color(red(fill), green(fill), blue(fill), strokeWeight * 255.0f));
			
			layer.strokeWeight(strokeWeight2 * (1/144f * width));
			
			layer.translate(5/24f * width, 25/72f * width, -z * dist);
			lineSea_getTile(l1, z);
			
			layer.popMatrix();
		}

		layer.endDraw();
	}

	/**
	 * Builds one closed noise ridge from 200 points, 5.33 units apart at width 1920. Heights run
	 * from 0 to 58.7 above a base at y = 266. The tile index y moves along the second noise axis,
	 * and frameCount shifts it over time.
	 */
	public void lineSea_getTile(PGraphics layer, float y) {
		int POINTS = 200;
		float DELTA = 1/360f * width;
		float MULTIPLIER = 11/360f * width;
		int HEIGHT = PApplet.parseInt(50/360f * width);
		float NOISE_SCALE = 0.09f;
		layer.beginShape();

		layer.vertex(0, HEIGHT);
		for(int x = 0 ; x < POINTS ; x++) {
			float n = noise(x * NOISE_SCALE, (y * NOISE_SCALE) + frameCount/150f);
			layer.vertex(x*DELTA, n * MULTIPLIER);
		}
		layer.vertex((POINTS-1) * DELTA, HEIGHT);
		layer.endShape();
	}

	/**
	 * 
	 * SCENE: MENGER SPONGE
	 * 
	 */
	public void menger_invert(PGraphics layer) {
		layer.beginDraw();
		layer.background(palette[0]);
		
		float FOV = (float)_moon.getValue("FOV");
		layer.camera(width/2.0f, height/2.0f, (height/2.0f) / tan(PI*30.0f / FOV),
		width/2.0f, height/2.0f, 0, 0, 1, 0);
		float cameraZ = ((height/2.0f) / tan(PI*FOV / 360.0f));
		layer.perspective(PI/1.7f, (float)width/height, cameraZ/FOV, cameraZ*FOV);

		layer.strokeWeight(1);
		layer.strokeJoin(ROUND);
		layer.strokeCap(ROUND);
		
		// pushMatrix saves only the transform, so the fill and noStroke set here stay in effect
		// after popMatrix.
		layer.pushMatrix();
		layer.fill(getPalette(1)[0]);
		layer.noStroke();
		float size = width;
		layer.translate(width / 2 - size / 2, height / 2 - size / 2, -500);
		layer.popMatrix();
		layer.pushMatrix();
		layer.translate(width/2, height/2);
		layer.rotateX(frameCount / 100f);
		layer.rotateY(frameCount / 300f);
		layer.rotateZ(-frameCount / 400f);
		layer.stroke(palette[3], 150);
		layer.strokeWeight(3);
		
		// Joins each box to the next in list order, giving 342 lines for 343 boxes.
		for (int i = 0 ; i < sponge.size()-1; i++) {
			int c = i+1;
			float dist = dist(sponge.get(i).pos.x, sponge.get(i).pos.y, sponge.get(i).pos.z,
					sponge.get(c).pos.x, sponge.get(c).pos.y, sponge.get(c).pos.z);
			// A distance of 50 maps to 3, and anything over 100 is capped at 5.
			layer.strokeWeight(min(5, map(dist, 0, 100, 1, 5)));
			layer.line(sponge.get(i).pos.x, sponge.get(i).pos.y, sponge.get(i).pos.z, sponge.get(c).pos.x, sponge.get(c).pos.y, sponge.get(c).pos.z);
		}
		layer.strokeWeight(1);
		layer.stroke(palette[4]);

		for (Box b : sponge) {
			b.show(layer);
		}
		layer.popMatrix();
		layer.endDraw();
	}

	/**
	 * A 10 by 10 grid starting at the origin, with odd rows shifted half a cell. Cells are height
	 * / 5 = 216 apart and spheres have radius 108, so neighbors touch. Each sphere spins about its
	 * own center.
	 */
	public void ballonIntro(PGraphics layer) {
		layer.beginDraw();
		layer.background(palette[0]);
		
		float FOV = (float)_moon.getValue("FOV");
		layer.camera(width/2.0f, height/2.0f, (height/2.0f) / tan(PI*30.0f / FOV),
		width/2.0f, height/2.0f, 0, 0, 1, 0);
		float cameraZ = ((height/2.0f) / tan(PI*FOV / 360.0f));
		layer.perspective(PI/1.7f, (float)width/height, cameraZ/FOV, cameraZ*FOV);

		layer.fill(palette[2]);
		layer.stroke(palette[3], 150);
		layer.strokeWeight( 3 / 720f * width);
		layer.sphereDetail(6);
		float dia = height/5f;
			for(int x = 0 ; x < 10 ; x++) {
				for(int y = 0 ; y < 10 ; y++) {
					layer.pushMatrix();
					layer.translate( ((y % 2 == 0 ? 0 : dia/2) + (x * dia)), ((y * dia)) );
					
					layer.rotateX(frameCount / 100f);
					layer.rotateY(frameCount / 300f);
					layer.rotateZ(-frameCount / 400f);
					layer.sphere(0.5f * dia);
					layer.popMatrix();
				}

		}

		layer.endDraw();
	}

	/**
	 * 
	 * SCENE: ITEMS
	 * 
	 */
	public void scene_3D_gundamface(PGraphics l) {
		// colorFade blends the background from a fixed yellow (0) to palette[0] (1).
		float colorFade = (float)_moon.getValue("colorFade");
		int itemCount = 30;

		l.beginDraw();
		l.background(lerpColor(0xffffde4d, palette[0], colorFade));
		l.strokeWeight(1/720f * width);
		float FOV = (float)_moon.getValue("FOV");
		l.camera(width/2.0f, height/2.0f, (height/2.0f) / tan(PI*30.0f / FOV),
		width/2.0f, height/2.0f, 0, 0, 1, 0);
		float cameraZ = ((height/2.0f) / tan(PI*FOV / 360.0f));
		l.perspective(PI/1.7f, (float)width/height, cameraZ/FOV, cameraZ*FOV);

		// Reseeding from the "seed" track gives the same 30 items every frame while that value
		// holds. It also fixes the sequence seen by later random() calls until the next reseed.
		randomSeed((long)_moon.getValue("seed"));
		l.rotateZ(radians(7));
		for(int i = 0 ; i < itemCount ; i++) {
			int colorIndex = PApplet.parseInt(random(palette.length));
			int colorIndex2 = PApplet.parseInt(random(palette.length));
			float offsetX = random(width/5);
			float offsetY = random(height/3);
			float offsetZ = random(width/3);
			float rotX = random(1) > 0.5f ? -1 : 1;
			float rotY = random(1) > 0.5f ? -1 : 1;
			float rotZ = random(1) > 0.5f ? -1 : 1;
			int idx = PApplet.parseInt(random(7));
			// (random(1) * 384 + 96) / 2 at width 1920, so sizes run from 48 to 240.
			float diameter = (((random(1) * width/5) + width/20) / 2);

			l.fill(palette[colorIndex2]);
			l.stroke(palette[colorIndex]);
			
			l.pushMatrix();
			l.translate(width/2 - offsetX, height/1.5f - offsetY, offsetZ);
			// i/10 is integer division, so items 0-9, 10-19 and 20-29 get an extra 0, 1 and 2
			// degrees.
			l.rotateZ(radians(tickTime * 360 * rotZ + (i/10)) + radians((float)_moon.getValue("rotZ")));
			l.rotateY(radians(tickTime * 360 * rotY + (i/10)) + radians((float)_moon.getValue("rotY")));
			l.rotateX(radians(tickTime * 360 * rotX + (i/10)) + radians((float)_moon.getValue("rotX")));
			
			switch(idx) {
				// torus
				case 0: torus(diameter, diameter/3f, l, null); break;

				// cube
				case 1: l.box(diameter); break;
					
				// cylinder sides
				case 2: cylinder(5, 0, diameter, diameter*2, l); break;
				
				// sphere
				case 3: l.sphereDetail(8); l.sphere(diameter/2); break;
				
				// cube inflated
				case 4: l.box(diameter, diameter/3f, diameter*3); break;
				
				// cube ladder
				case 5: for (int c = 1 ; c < 8 ; c++) {
							// The translates pile up without push or pop, so box c sits at w*(1 +
							// ... + c): 28w for c = 7.
							float w = diameter/15f;
							l.translate(0, c * w);
							l.box(w, w, diameter*3); 
						} 
						break;

				// cylinder structure elips
				case 6: for (int x = 0 ; x < 20 ; x++) {
							for (int y = 0 ; y < 10 ; y++) {
								l.pushMatrix();
								// width/50 is integer 38 at 1920, giving a 20 by 10 grid of small
								// hex cylinders.
								float w = width/50;
								l.translate(x * w, y * w);
								cylinder(6, w/2, w/2, w/4, l);
								l.popMatrix();
							}
						}
						break;
			}
			l.popMatrix();
		}
		// mirror the left half onto the right half
		l.blendMode(BLEND);
		// The negative destination width flips the copied left half horizontally into the right
		// half.
		l.copy(0, 0, width/2, height, width, 0, -width/2, height);
		l.endDraw();
	}

	/**
	 * 
	 * SCENE: SIDETORUS
	 * 
	 */
	public void scene_torus_tunnel_side(PGraphics l) {
		// No background is set; the clear in switchScene keeps frames from stacking.
		float tOff, tube_radius;
		l.beginDraw();
		
		l.fill(palette[palette.length - 1]);
		l.stroke(0xfff2ebbf);
		
		float FOV = (float)_moon.getValue("FOV");
		// The eye is at x = 0, at the left edge, looking across to the center with up vector (0,
		// 1, 1), which gives a side view.
		l.camera(0, height/2.0f - 100, (height/2.0f) / tan(PI*90.0f / FOV),
		width/2.0f, height/2.0f + 100, 0, 0, 1, 1);

		// 144 small tori are spread over the surface of a large torus with radius 600 and tube 120
		// at width 1920. z walks around the tube and x around the ring, turned by tOff.
		float radius = 20/64f * width;
		tube_radius = radius / 5.0f;
		int amount_x = 12;
		int amount_z = 12;
		tOff = radians(tickTime * 360);
		for(int z = 0 ; z < amount_z ; z++) {
			for(int x = 0 ; x < amount_x ; x++) {
				float offsetZ = sin((TWO_PI / amount_z * z)) * tube_radius;
				float offsetRadius = cos((TWO_PI / amount_z * z)) * tube_radius;
				float rotX = sin((TWO_PI / amount_x * x) + tOff);
				float rotY = cos((TWO_PI / amount_x * x) + tOff);
				float offsetX = rotX * (radius + offsetRadius);
				float offsetY = rotY * (radius + offsetRadius);
				
				l.pushMatrix();
				l.translate(width/2, height/2, 0);
				l.translate(offsetX, offsetY, offsetZ);
				torus(1/64f * width, 1/128f* width, l, null);
				l.popMatrix();
			}
		}

		l.pushMatrix();
		l.rotateX(tOff);
		l.rotateY(tOff);
		l.translate(width/2, height/2);
		l.popMatrix();
		l.endDraw();
	}
	


	
	/**
	* SEED MANAGER
	*/
	String _seedFileName = "seed.txt";
	/**
	 * Index into _seeds, the {noise, random} pairs read from seed.txt.
	 */
	int _seedIndex;
	ArrayList<int[]> _seeds = new ArrayList<int[]>();

	int _randomSeedIndex = 0;
	/**
	 * Pairs made while in random mode. The list grows at either end on demand, so stepping back
	 * replays earlier pairs.
	 */
	ArrayList<int[]> _randomSeeds = new ArrayList<int[]>();

	int NOISE_SEED = 18198460;
	int RANDOM_SEED = 33330108;

	Boolean _useRandomSeed = false;

	/**
	 * Loads seed.txt and applies its first pair, then adds one starting random-mode pair, each
	 * value frameCount times a factor in [0, 9001).
	 */
	public void initSeedManager() {
		_seedIndex = 0;
		_setSeedsFromFile();
		int[] rnd = {PApplet.parseInt(frameCount * random(0.0f, 9001.0f)), PApplet.parseInt(frameCount * random(0.0f, 9001.0f))};
		_randomSeeds.add(rnd);
	}

	public void reloadSeedManager() {
		_seedIndex = 0;
		_setSeedsFromFile();
	}

	boolean SHOW_FPS = false;
	/**
	 * '+' appends the current pair to seed.txt. '-' removes it, in file mode only. Key code 23
	 * toggles random mode and reapplies the first file seed. Key code 101 reloads seeds and
	 * palette.png. 'f' toggles the FPS overlay.
	 */
	public void keyPressed() {
		println(key + ":" + keyCode);
		if(key == '+') {
			_appendTextToFile(NOISE_SEED +":"+ RANDOM_SEED);
			println("saved seed " + NOISE_SEED + " and " + RANDOM_SEED);
		} else if(key == '-') {
			if(!_useRandomSeed) {
				_removeSeedFromFile(NOISE_SEED +":"+ RANDOM_SEED);
				_loadSeedsFromFile();
				println("removed seed " + NOISE_SEED + " and " + RANDOM_SEED);
			}
		} else if(keyCode == 23) {
			_useRandomSeed = !_useRandomSeed;
			_setSeedsFromFile();
			println("set useRandomSeed to "+ _useRandomSeed);
		} else if(keyCode == 101) {
			reloadSeedManager();
			reloadUtils();
			println("reloaded config");
		} else if(key == 'f') {
			println("toggle FPS",!SHOW_FPS);
			SHOW_FPS = !SHOW_FPS;
		} 
	}

	public int[] getSeed() {
		return _useRandomSeed ? _randomSeeds.get(_randomSeedIndex) : _seeds.get(_seedIndex);
	}

	/**
	 * Reads the entry before the current one without moving the index; at index 0 it returns the
	 * first entry.
	 */
	public int[] getLastSeed() {
		return _useRandomSeed ? _getRandomLastSeed() : _getLastSeed();
	}

	public int[] getNextSeed() {
		return _useRandomSeed ? _getRandomNextSeed() : _getNextSeed();
	}

	public int[] getPreviousSeed() {
		return _useRandomSeed ? _getRandomPreviousSeed() : _getPreviousSeed();
	}

	/**
	 * Wraps forward: with 3 seeds, index 2 goes to 0.
	 */
	public int[] _getNextSeed() {
		_seedIndex++;
		if(_seedIndex >= _seeds.size() ) _seedIndex = 0;
		println("getNextSeed - "+ _seedIndex +"/"+ _seeds.size());
		return _seeds.get(_seedIndex);
	}

	/**
	 * Stepping past the end makes a new pair instead of wrapping.
	 */
	public int[] _getRandomNextSeed() {
		_randomSeedIndex++;
		if(_randomSeedIndex >= _randomSeeds.size() ) {
			int[] rnd = {PApplet.parseInt(frameCount * random(0.0f, 9001.0f)), PApplet.parseInt(frameCount * random(0.0f, 9001.0f))};
			_randomSeeds.add(rnd);
		}
		println("getRandomNextSeed - "+ _randomSeedIndex +"/"+ _randomSeeds.size());
		return _randomSeeds.get(_randomSeedIndex);
	}

	public int[] _getLastSeed() {
		return _seeds.get(max(0, _seedIndex - 1));
	}

	/**
	 * At index 0 a new pair is put in front and the index moves to 1, so the current pair stays
	 * current.
	 */
	public int[] _getRandomLastSeed() {
		int pntr = _randomSeedIndex - 1;
		if(pntr < 0) {
			int[] rnd = {PApplet.parseInt(frameCount * random(0.0f, 9001.0f)), PApplet.parseInt(frameCount * random(0.0f, 9001.0f))};
			_randomSeeds.add(0, rnd);
			pntr = 0;
			_randomSeedIndex = 1;
		}
		return _randomSeeds.get(pntr);
	}

	/**
	 * Wraps backward: index 0 goes to the last seed.
	 */
	public int[] _getPreviousSeed() {
		_seedIndex--;
		if( _seedIndex < 0) _seedIndex = _seeds.size() - 1;
		println("getPreviousSeed - "+ _seedIndex +"/"+ _seeds.size());
		return _seeds.get(_seedIndex);
	}

	/**
	 * Stepping before the start puts a new pair in front and stays at index 0.
	 */
	public int[] _getRandomPreviousSeed() {
		_randomSeedIndex--;
		if(_randomSeedIndex < 0 ) {
			int[] rnd = {PApplet.parseInt(frameCount * random(0.0f, 9001.0f)), PApplet.parseInt(frameCount * random(0.0f, 9001.0f))};
			_randomSeeds.add(0, rnd);
			_randomSeedIndex = 0;
		}
		println("getRandomPreviousSeed - "+ _randomSeedIndex +"/"+ _randomSeeds.size());
		return _randomSeeds.get(_randomSeedIndex);
	}

	/**
	 * Each line must be two integers joined by ':', as in 18198460:33330108. An empty or malformed
	 * line makes Integer.parseInt throw.
	 */
	public void _loadSeedsFromFile() {
		String[] lines = loadStrings(_seedFileName);
		_seeds = new ArrayList<int[]>();

		println("reading seeds from "+ _seedFileName);
		for(int i = 0 ; i < lines.length ; i++) {
			String[] s = lines[i].split(":");
			int noise = Integer.parseInt(s[0]);
			int random = Integer.parseInt(s[1]);
			int[] rnd = {noise, random};
			_seeds.add(rnd);
		}
	}
	/**
	 * Needs at least one line in the file, since it applies _seeds.get(0) to both generators.
	 */
	public void _setSeedsFromFile() {
		_loadSeedsFromFile();
		NOISE_SEED = _seeds.get(0)[0];
		RANDOM_SEED = _seeds.get(0)[1];
		noiseSeed(NOISE_SEED);
		randomSeed(RANDOM_SEED);
		println("loaded "+ _seeds.size() +" seeds from file, setting " + NOISE_SEED + " and " + RANDOM_SEED);
	}

	/**
	 * Appends one line to the data-folder copy of seed.txt, creating the file and its folders
	 * first if needed.
	 */
	public void _appendTextToFile(String text) {
		File f = new File(dataPath(_seedFileName)); 
		if(!f.exists()){ 
			_createFile(f); 
		}
		try{
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
			out.println(text);
			out.close();
		}catch (IOException e){
			e.printStackTrace();
		}
	}
	/**
	 * Drops every line equal to the text, duplicates included, and rewrites the file in the data
	 * folder.
	 */
	public void _removeSeedFromFile(String text) {
		String[] lines = loadStrings(_seedFileName);
		String[] newSeedFileContents = {};
		for(int i = 0 ; i < lines.length ; i++) {
			if(!text.equals(lines[i])) {
				newSeedFileContents = append(newSeedFileContents, lines[i]);
			}
		}
		saveStrings("data/"+ _seedFileName, newSeedFileContents);
	}
	public void _createFile(File f)
	{
		File parentDir = f.getParentFile();
		try{
			parentDir.mkdirs(); 
			f.createNewFile();
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	* UTILS
	*/
	public void initUtils() {
		_fpsFont = createFont("monospace", 48);
		_paletteImage = loadImage("palette.png");
	}

	/**
	 * Reloads only the image; the palette array keeps its old colors until refresh or setup calls
	 * getPalette again.
	 */
	public void reloadUtils() {
		_paletteImage = loadImage("palette.png");
	}

	int frameCounter = 0;
	PImage _screen;
	PGraphics _finalScreen;
	PFont _fpsFont;
	PImage _paletteImage;

	/**
	* FRAME EXPORT & VIDEO EXPORT
	*/
	public void saveFrames() {
		if (SAVE_VIDEO) {
			if(frameCount > frameOffset && frameCount <= LAST_FRAME) {
				saveFrame("frame/" + (frameCounter++) + ".png");
			}
			if(frameCount > frameOffset && frameCount == LAST_FRAME) {
				print("done");
				exit();
			}
		}
	}

	/**
	 * Grabs the screen and multiplies rule-of-thirds lines onto it: at 1920 by 1080 they fall at x
	 * 640 and 1280 and at y 360 and 720. The main blend mode is left at REPLACE.
	 */
	public void drawGrid() {
		_screen = get(0, 0, width, height);
		_finalScreen.beginDraw();
		
		_finalScreen.image(_screen, 0, 0);
		_finalScreen.stroke(0xff000000);
		_finalScreen.strokeWeight(1);
		_finalScreen.blendMode(MULTIPLY);
		_finalScreen.line(width/3f, 0, width/3f, height);
		_finalScreen.line(width/3f*2, 0, width/3f*2, height);
		_finalScreen.line(0, height/3f, width, height/3f);
		_finalScreen.line(0, height/3f*2, width, height/3f*2);
		_finalScreen.blendMode(REPLACE);
		_finalScreen.endDraw();

		image(_finalScreen,0,0);
		blendMode(REPLACE);
	}
	
	public void showFPS() {
		_finalScreen.beginDraw();
		_finalScreen.textFont(_fpsFont);
		_finalScreen.fill(0xff000000);
		_finalScreen.textAlign(LEFT, TOP);
		_finalScreen.text(round(frameRate), 10, 10);
		_finalScreen.text(round(frameRate), 10, 10);
		_finalScreen.endDraw();
	}

	/**
	 * Uses random(), so the color depends on RANDOM_SEED. Without palette.png it falls back to a
	 * random RGB color.
	 */
	public int randomColorFromImage() {
		int c;
		if (_paletteImage != null) {
			c = _paletteImage.get(PApplet.parseInt(random(_paletteImage.width)), PApplet.parseInt(random(_paletteImage.height)));
		} else {
			c = color(random(255), random(255), random(255));
		}

		return c;
	}

	/**
	 * Needs at least two colors, for colors[1] and the step division. Each pixel mixes only
	 * colors[0] and colors[1] by x/width/2 + y/height/2, using the sketch size. On a 1920 by 1080
	 * sketch, pixel (960, 540) gets an amount of 0.5.
	 */
	public PImage createGradientImage(int w, int h, int[] colors) {
		PImage img = createImage(w, h, RGB);
		int divideColors = colors.length-1;
		int stepSize = img.height / divideColors;
		img.loadPixels();
		for (int y = 0; y < img.height; y++) {
			int cS = colors[y / stepSize]; // Start-Color for each step
			int cE = colors[min(y / stepSize + 1, divideColors)]; // End-Color for each step
			float amt = (float)(y % stepSize) / stepSize; // Transition amount between each step

			lerpColor(cS, cE, amt * 1.3f);

			for (int x = 0; x < img.width; x++) { 
				int c1 = lerpColor(colors[0], colors[1], (float)x / width / 2 + (float)y / height/2);

				int index = x + y * img.width;
				img.pixels[index] = c1;
				
			}
		}
		img.updatePixels();
		return img;
	}

	
	/**
	 * Each of the amount picks is an independent random pixel, so colors can repeat.
	 */
	public int[] getPalette(int amount) {
		int[] pal = {};
		for(int i = 0 ; i < amount ; i++) {
			pal = append(pal, randomColorFromImage());
		}
		return pal;
	}

	/**
	 * Output length follows pal1, so pal2 must be at least as long.
	 */
	public int[] lerpPalette(int[] pal1, int[] pal2, float time) {
		int[] col = {};
		for(int i = 0 ; i < pal1.length ; i++) {
			col = append(col, lerpColor(pal1[i], pal2[i], time));
		}
		return col;
	}

	
	/**
	 * Processing needs size to be called in settings when the sketch runs outside its editor;
	 * smooth(4) sets the anti-aliasing level.
	 */
	public void settings() {	size(W, H, P3D);
	smooth(4); }
	static public void main(String[] passedArgs) {
		// The sketch name must match this class so PApplet.main can create it; any passed
		// arguments are added after it.
		String[] appletArgs = new String[] { "--present", "--window-color=#080808", "--hide-stop", "sketch_20180101_aon_dihalt" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
