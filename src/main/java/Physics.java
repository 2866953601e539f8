/*
 * Runs an interactive 2D physics sandbox as an applet. A background thread calls step about every
 * 20 ms. Each step latches the input flags set by the AWT listeners, applies key, toolbar and
 * canvas-tool actions to the World, advances it, rebuilds each body's joint links, and draws the
 * frame offscreen before copying it to the screen. scale and offsetX/offsetY link screen pixels to
 * world units, and every zoom path corrects the offset so one screen point stays over the same
 * world point. Scenes round-trip as text through toSaveString and parseSaveData, and loadSaveData
 * checks three trailing check characters first.
 */
import java.awt.BasicStroke;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JApplet;

/**
 * Acts as its own key, mouse and motion listener and as the Runnable of its game thread. The
 * listener methods only record raw state, which step reads once per frame.
 */
public class Physics extends JApplet implements KeyListener, MouseListener, MouseMotionListener, Runnable {
	/**
	 * Every frame is drawn into this image, which is copied to the screen at the end of step and
	 * by paint. It is created on the first step where createImage gives a non-null image, since
	 * createImage returns null while the applet is not yet displayable.
	 */
	private Image offscreenImage;
	/**
	 * Graphics of offscreenImage, obtained once and kept. drawScene and every draw helper draw
	 * through it, so its transform, stroke, colour and hints carry over between helpers unless a
	 * method restores them.
	 */
	private Graphics2D canvas;
	/**
	 * Volatile so the loop in run sees the null that destroy writes. run keeps stepping only while
	 * this still names the running thread.
	 */
	private volatile Thread gameThread;
	
	/**
	 * Pointer position as latched at the start of step, in screen pixels. Unlike the other pointer
	 * fields, it is package-visible.
	 */
	int mouseX;
	int mouseY;
	/**
	 * mouseX and mouseY from the previous step. Their difference is the per-frame pointer motion
	 * used for panning, MOVE and CLONE.
	 */
	private int prevMouseX;
	private int prevMouseY;
	/**
	 * Raw pointer position, written by mouseMoved and mouseDragged on the event thread and copied
	 * into mouseX and mouseY once per step.
	 */
	private int pointerX;
	private int pointerY;
	/**
	 * Button states latched once per step from leftButton, rightButton and middleButton, so one
	 * frame's logic sees a stable value however the events arrive.
	 */
	private boolean leftDown;
	private boolean rightDown;
	private boolean middleDown;
	/**
	 * The previous frame's latched left and middle states. A press edge is leftDown &&
	 * !prevLeftDown, and a release edge is the reverse. The right button needs no edge, because it
	 * only pans while held.
	 */
	private boolean prevLeftDown;
	private boolean prevMiddleDown;
	/**
	 * Raw button flags, set and cleared by mousePressed and mouseReleased.
	 */
	private boolean leftButton;
	private boolean rightButton;
	private boolean middleButton;
	/**
	 * Antialiasing on and off. drawBodies picks one from antiAlias, and drawToolbar forces
	 * plainHints for the flat toolbar fills.
	 */
	private RenderingHints smoothHints;
	private RenderingHints plainHints;
	/**
	 * Shape objects reused by the draw helpers. Each helper sets one and draws it at once, so no
	 * value survives past a single call.
	 */
	private Line2D lineShape;
	private Ellipse2D circleShape;
	private Rectangle2D rectShape;
	private GeneralPath pathShape;
	/**
	 * When false, step calls world.cleanUp instead of world.step. The space key and the TIME
	 * button toggle it, and the TIME icon shows its state.
	 */
	private boolean running;
	/**
	 * Toolbar column under the pointer, mouseX / 32 in 0..15 while the pointer is in the top 32
	 * px, otherwise -1. It indexes toolbarItems.
	 */
	private int hoveredTool;
	/**
	 * Row of the open option column under the pointer, or -1. It is read only while selectedGroup
	 * is not -1, and then it indexes toolOptions[selectedGroup].
	 */
	private int hoveredOption;
	/**
	 * True while the pointer is over the toolbar strip, the open option column or the chase trash
	 * box. It is recomputed only while no button is held, so a drag keeps the mode it started in.
	 */
	private boolean hoverToolbar;
	/**
	 * One entry per 32 px column across the 512 px toolbar, 16 in all. NULL columns are blank and
	 * ignored when clicked.
	 */
	private Tool[] toolbarItems = {Tool.TIME, Tool.P_MAKE, Tool.P_MOVE, Tool.P_TOOL, Tool.P_THEME,
			Tool.P_OPTION, Tool.NULL, Tool.NULL, Tool.NULL, Tool.NULL, Tool.NULL,
			Tool.NULL, Tool.ZOOMDEFAULT, Tool.ZOOMIN, Tool.ZOOMOUT, Tool.P_RESET};
	/**
	 * Option lists indexed by selectedGroup. Group g is drawn in the column at x = 32g + 32, which
	 * is toolbar column g + 1, the button that opens it. For example, P_MAKE in column 1 opens
	 * group 0, and P_RESET in column 15 opens group 14, the RESET list. The empty rows keep that
	 * index arithmetic aligned.
	 */
	private Tool[][] toolOptions = {
			{Tool.BOX, Tool.CIRCLE, Tool.POLYGON, Tool.HINGE, Tool.MOTOR, Tool.FIXATEHINGE},
			{Tool.DRAG, Tool.MOVE, Tool.ROTATE},
			{Tool.FIXATE, Tool.CLONE, Tool.ERASE, Tool.CHASE, Tool.GRAVITY},
			{Tool.T_COLORFUL, Tool.T_SIMPLE, Tool.T_DIGITAL}, {Tool.SAVE, Tool.LOAD, Tool.DATA, Tool.QUALITY},
			new Tool[0], new Tool[0], new Tool[0], new Tool[0], new Tool[0],
			new Tool[0], new Tool[0], new Tool[0], new Tool[0],{Tool.RESET}};
	/**
	 * Collects the world points of a polygon stroke in points/count while the POLYGON tool is
	 * held, and builds the body through updateHull on release.
	 */
	private HullBuilder pathRecorder;
	/**
	 * Index into toolOptions of the option column now open, or -1 when none is open. The group
	 * buttons toggle it.
	 */
	private int selectedGroup;
	/**
	 * Tool applied by canvas clicks. It is set from keys, toolbar buttons and option rows, and
	 * starts as NULL, for which every canvas switch does nothing.
	 */
	private Tool currentTool;
	World world;
	/**
	 * Pixels per world unit: 100 by default, and held between 1 and 500 by every zoom path. Screen
	 * x = world x * scale - offsetX, and likewise for y.
	 */
	float scale;
	/**
	 * Screen offset in pixels. The default of -256, -208 puts the world origin at screen point
	 * (256, 208).
	 */
	float offsetX;
	float offsetY;
	/**
	 * World point where the current left press began. BOX uses it as the first corner and CIRCLE
	 * as the centre.
	 */
	private float toolStartX;
	private float toolStartY;
	/**
	 * Screen point where the current middle drag began, used as the fixed point of middle-button
	 * zoom.
	 */
	private int dragStartX;
	private int dragStartY;
	private MouseJoint dragSpring;
	/**
	 * Body held by MOVE, ROTATE or CLONE. It is set on press and set back to null on steps where
	 * the left button is up and the pointer is on the scene.
	 */
	private Body grabbedBody;
	/**
	 * Body and joint under the pointer, cleared each frame outside data mode before the pick code
	 * runs. drawBodies and drawJoint brighten them.
	 */
	private Body hoveredBody;
	private Joint hoveredJoint;
	/**
	 * The held body's angle minus the pointer's bearing from the pivot, taken at press time.
	 * ROTATE adds the new bearing back, so the body turns by the change in bearing instead of
	 * snapping to it.
	 */
	private float grabAngle;
	/**
	 * Fraction of the option column still hidden. It is set to 1 when a group opens, then
	 * multiplied by 0.75 each step until it falls under 0.01 and is zeroed. That takes 17 steps:
	 * 0.75^16 is about 0.01002 and 0.75^17 about 0.0075.
	 */
	private float zoomAnimation;
	/**
	 * One flag per character of KEYS, and a key's slot is its index there. The three arrays must
	 * match its length; it ends with a space, the pause key.
	 */
	private static final String KEYS = "!\"#$%&'()*+,-./0123456789:;<=>?@[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~ ";
	/**
	 * keyPending is written by the listeners. Each step copies keyStates into prevKeyStates and
	 * keyPending into keyStates, so a press shows as a rising edge (keyStates true, prevKeyStates
	 * false) in exactly one step.
	 */
	private boolean[] prevKeyStates = new boolean[KEYS.length()];
	private boolean[] keyStates = new boolean[KEYS.length()];
	private boolean[] keyPending = new boolean[KEYS.length()];
	/**
	 * Raw shift state, read without latching. It reverses new motors and pauses POLYGON sampling.
	 */
	private boolean shiftDown;
	/**
	 * Draws the option labels and the lower-left caption onto canvas.
	 */
	private BitmapFont textRenderer;
	/**
	 * Follows a chosen body. step sets the target through CHASE, stores the target's position in
	 * prevX/prevY before the world update and in curX/curY after it, then calls applyDrag.
	 */
	private MouseDragger chaseCamera;
	/**
	 * Snapshot of world.getBodies, refreshed during step; a body's layer is its index here.
	 * Drawing, ERASE and toSaveString iterate this array, not the world.
	 */
	Body[] bodies;
	/**
	 * Snapshot of world.getJoints, refreshed together with bodies.
	 */
	private Joint[] joints;
	/**
	 * Incremented once per step, after the offscreen image exists.
	 */
	private int frameCount;
	/**
	 * 0 while the pointer is on the 30 by 20 px trash box at (482, 32) shown during a chase, -1
	 * otherwise. A left press in state 0 ends the chase.
	 */
	private int trashState;
	/**
	 * Writes at most four decimals with a '.' separator whatever the default locale, so save text
	 * parses with Float.parseFloat. For example, 1.23456 is written as 1.2346 and 2.0 as 2.
	 */
	private DecimalFormat numberFormat = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	/**
	 * Quick-save slot for SAVE and LOAD, held only in memory. It starts empty, which loadSaveData
	 * rejects as shorter than 3 characters, so LOAD before any SAVE leaves the scene as it is.
	 */
	private String savedData = "";
	/**
	 * Components of the text panel for reading and writing scene text, added to the applet when
	 * DATA is chosen. init gives each one fixed bounds because the layout is null.
	 */
	TextArea dataArea;
	Button saveButton;
	Button loadButton;
	Button closeButton;
	Label dataLabel;
	/**
	 * While true, step skips all input and simulation and only rebuilds joint links, and drawScene
	 * dims the frame.
	 */
	boolean dataMode;
	/**
	 * Starts true and turns false once a numbered slot is loaded. From then on DATA does nothing,
	 * and its icon carries a red cross.
	 */
	private boolean dataEnabled;
	/**
	 * Set by loadData, possibly from another thread, and cleared by step when it handles the
	 * request. loadSlot is written before this volatile flag, so a step that sees true also sees
	 * the slot. Slot -1 means the text in dataArea.
	 */
	volatile boolean loadRequested;
	int loadSlot;
	/**
	 * Current look: T_COLORFUL, T_SIMPLE or T_DIGITAL. The save header stores it as c, s or d.
	 */
	private Tool theme;
	/**
	 * When true, drawing uses smoothHints and 1.5 px strokes. QUALITY toggles it.
	 */
	private boolean antiAlias;
	/**
	 * Tracks whether world.gravity was set by the GRAVITY option or a save header.
	 */
	private boolean gravityEnabled;
	
	/**
	 * Queues a load for the next step and returns at once. OK only means the slot number parsed;
	 * errors during the load itself are printed by step, not returned. A non-numeric slot returns
	 * NG and queues nothing.
	 */
	public String loadData(String slot){
		try{
			loadSlot = Integer.parseInt(slot);
			loadRequested = true;
			return "OK";
		}catch(Exception e){
			return "NG";
		}
	}

	@Override
	public void init() {
		setSize(512, 384);
		setPreferredSize(new Dimension(512, 384));
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setFocusable(true);
		smoothHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		plainHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_OFF);
		dataEnabled = true;
		lineShape = new Line2D.Float();
		circleShape = new Ellipse2D.Float();
		rectShape = new Rectangle2D.Float();
		pathShape = new GeneralPath();
		textRenderer = new BitmapFont();
		dataArea = new TextArea();
		saveButton = new Button("セーブ");
		loadButton = new Button("ロード");
		closeButton = new Button("閉じる");
		dataLabel = new Label("テキスト形式でのデータの読み書きができます");
		dataLabel.setAlignment(Label.CENTER);
		dataLabel.setForeground(new Color(255, 255, 255));
		dataLabel.setBackground(new Color(0, 0, 0));
		saveButton.addActionListener(new SaveActionListener(this));
		loadButton.addActionListener(new LoadActionListener(this));
		closeButton.addActionListener(new DeleteActionListener(this));
		dataArea.addMouseListener(new CanvasMouseListener(this));
		saveButton.setBounds(156, 250, 100, 20);
		loadButton.setBounds(256, 250, 100, 20);
		closeButton.setBounds(206, 270, 100, 20);
		dataArea.setBounds(156, 100, 200, 150);
		dataLabel.setBounds(106, 80, 300, 20);
		// Null layout, so the data panel components keep the bounds set above when step adds them.
		setLayout(null);
		theme = Tool.T_COLORFUL;
		currentTool = Tool.NULL;
		hoveredTool = -1;
		// World bounds run from -1000 to 1000 on both axes. drawScene fills this area in the
		// theme's field colour.
		world = new World(
				new AABB(-1e3F, -1e3F, 1e3F, 1e3F));
		world.timeStep = 0.02F;
		scale = 100F;
		offsetX = -256F;
		offsetY = -208F;
		pathRecorder = new HullBuilder(this);
		chaseCamera = new MouseDragger(this);
		selectedGroup = -1;
		frameCount = 0;
		antiAlias = true;
		resetWorld();
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * One frame, called only from run. Every path except the early return ends by drawing and
	 * showing the frame.
	 */
	public void step() {
		// createImage returns null while the applet is not displayable. In that case step returns
		// before latching input, so pending edges wait for a later frame.
		if (offscreenImage == null){
			offscreenImage = createImage(512, 384);
		}
		if (offscreenImage == null){
			return;
		}else if (canvas == null){
			canvas = (Graphics2D)offscreenImage.getGraphics();
		}
		frameCount++;
		// Input for the whole frame is latched here, before any logic reads it.
		for (int i = 0; i < KEYS.length(); i++){
			prevKeyStates[i] = keyStates[i];
			keyStates[i] = keyPending[i];
		}

		prevMouseX = mouseX;
		prevMouseY = mouseY;
		mouseX = pointerX;
		mouseY = pointerY;
		prevLeftDown = leftDown;
		prevMiddleDown = middleDown;
		leftDown = leftButton;
		middleDown = middleButton;
		rightDown = rightButton;
		// A queued load runs before this frame's input, so the rest of the step works on the new
		// scene.
		if(loadRequested){
			if(loadSlot == -1){
				loadRequested = false;
				// When the check fails, loadSaveData returns false before parseSaveData replaces
				// the world, so the current scene stays.
				loadSaveData(dataArea.getText());
			}else{
				loadRequested = false;
				// Cleared before the read, so loading a numbered slot disables DATA even if the
				// read then fails.
				dataEnabled = false;
				// Reads data/<slot>.dat relative to the code base. The first line must be data.
				// Lines two and three are skipped, and the fourth is parsed directly as one save
				// string, whose check-character token parseSaveData ignores. A short or missing
				// file throws, and the exception is printed below.
				try(BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(getCodeBase(), "data/"+loadSlot+".dat").openStream()))){
					if(reader.readLine().equals("data")){
						reader.readLine();
						reader.readLine();
						parseSaveData(reader.readLine());
						bodies = world.getBodies();
						joints = world.getJoints();
						// Refreshed here so the arrays and the quick-save slot hold the loaded
						// scene at once.
						savedData = toSaveString();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		// With the data panel open, only the joint links are rebuilt, in the same way as at the
		// end of a normal step, so drawing matches a scene loaded through the panel.
		if (dataMode) {
			world.cleanUp();
			bodies = world.getBodies();
			for (int i = 0; i < bodies.length; i++) {
				Body body = bodies[i];
				body.layer = i;
				body.detachChildren();
				body.pinnedToWorld = false;
				body.jointedBodies.clear();
				body.fixtures.clear();
			}
			joints = world.getJoints();
			for (Joint joint : joints) {
				if (joint.jointType != JointType.JOINT_DRAG) {
					joint.bodyA.addChild(joint.bodyB);
					joint.bodyA.fixtures.add(joint);
					if (joint.bodyB.layer == -1) {
						joint.bodyA.pinnedToWorld = true;
					} else {
						joint.bodyB.fixtures.add(joint);
						if (joint.bodyA.layer == -1) {
							joint.bodyB.pinnedToWorld = true;
						} else {
							if (!joint.bodyA.jointedBodies
									.contains(joint.bodyB)) {
								joint.bodyA.jointedBodies
										.add(joint.bodyB);
							}
							if (!joint.bodyB.jointedBodies
									.contains(joint.bodyA)) {
								joint.bodyB.jointedBodies
										.add(joint.bodyA);
							}
						}
					}
				}
			}
		}else{
			// Key actions fire on the rising edge; the zoom keys also repeat on each later frame
			// while held.
			Tool tool;
			for (int i = 0; i < KEYS.length(); i++) {
				if ((keyStates[i]) && (!prevKeyStates[i])) {
					if (KEYS.charAt(i) == ' ') {
						// Space toggles the simulation, like the TIME button.
						running = !running;
					} else if ((KEYS.charAt(i) == ';') || (KEYS.charAt(i) == '+')) {
						if (!hoverToolbar) {
							zoomIn(mouseX, mouseY);
						}
					} else if (KEYS.charAt(i) == '-') {
						if (!hoverToolbar) {
							zoomOut(mouseX, mouseY);
						}
					} else if (!leftDown) {
						switch (KEYS.charAt(i)) {
						case 'b':
							tool = Tool.BOX;
							break;
						case 'c':
							tool = Tool.CIRCLE;
							break;
						case 'p':
							tool = Tool.POLYGON;
							break;
						case 'h':
							tool = Tool.HINGE;
							break;
						case 't':
							tool = Tool.MOTOR;
							break;
						case 'x':
							tool = Tool.FIXATEHINGE;
							break;
						case 'd':
							tool = Tool.DRAG;
							break;
						case 'm':
							tool = Tool.MOVE;
							break;
						case 'r':
							tool = Tool.ROTATE;
							break;
						case 'f':
							tool = Tool.FIXATE;
							break;
						case 'e':
							tool = Tool.ERASE;
							break;
						case 'l':
							tool = Tool.CLONE;
							break;
						case 'a':
							tool = Tool.CHASE;
							break;
						default:
							tool = Tool.NULL;
						}
						if (tool != Tool.NULL) {
							currentTool = tool;
						}
					}
				} else if ((keyStates[i]) && (!hoverToolbar)) {
					if ((KEYS.charAt(i) == ';') || (KEYS.charAt(i) == '+')) {
						zoomIn(mouseX, mouseY);
					} else if (KEYS.charAt(i) == '-') {
						zoomOut(mouseX, mouseY);
					}
				}
			}
			// The option column unrolls over the frames after its group opens.
			if (selectedGroup != -1) {
				zoomAnimation *= 0.75F;
				if (zoomAnimation < 0.01F) {
					zoomAnimation = 0.0F;
				}
			}
			// Toolbar buttons mostly act on the press edge. The zoom buttons keep acting every
			// frame while held, about (256, 208), the middle of the area under the 32 px toolbar:
			// (384 - 32) / 2 + 32 = 208.
			if (hoveredTool != -1) {
				if ((leftDown)) {
					tool = toolbarItems[hoveredTool];
					if ((tool != Tool.NULL) && (tool != Tool.SELECT)) {
						if (!prevLeftDown) {
							switch (tool) {
							case TIME:
								running = !running;
								break;
							// Each group button toggles. Pressing the open group's button closes
							// it; pressing any other opens that group and restarts the unroll.
							case P_MAKE:
								if (selectedGroup == 0)
									selectedGroup = -1;
								else {
									selectedGroup = 0;
									zoomAnimation = 1.0F;
								}
								break;
							case P_MOVE:
								if (selectedGroup == 1)
									selectedGroup = -1;
								else {
									selectedGroup = 1;
									zoomAnimation = 1.0F;
								}
								break;
							case P_TOOL:
								if (selectedGroup == 2)
									selectedGroup = -1;
								else {
									selectedGroup = 2;
									zoomAnimation = 1.0F;
								}
								break;
							case P_THEME:
								if (selectedGroup == 3)
									selectedGroup = -1;
								else {
									selectedGroup = 3;
									zoomAnimation = 1.0F;
								}
								break;
							case P_OPTION:
								if (selectedGroup == 4)
									selectedGroup = -1;
								else {
									selectedGroup = 4;
									zoomAnimation = 1.0F;
								}
								break;
							case P_RESET:
								if (selectedGroup == 14)
									selectedGroup = -1;
								else {
									selectedGroup = 14;
									zoomAnimation = 1.0F;
								}
								break;
							case ZOOMIN:
								zoomIn(256, 208);
								break;
							case ZOOMOUT:
								zoomOut(256, 208);
								break;
							// Resets scale to 100 about the view centre. The world point under
							// (256, 208) is found before and after the change, and the offset
							// moves by the difference times the new scale, so that point stays
							// where it was.
							case ZOOMDEFAULT: {
								float preX = toWorldX(256.0F);
								float preY = toWorldY(208.0F);
								scale = 100.0F;
								float newX = toWorldX(256.0F);
								float newY = toWorldY(208.0F);
								float dx = (preX - newX) * scale;
								float dy = (preY - newY) * scale;
								offsetX += dx;
								offsetY += dy;
								break;
							}
							default:
								currentTool = tool;
							}
						} else {
							switch (tool) {
							case ZOOMIN:
								zoomIn(256, 208);
								break;
							case ZOOMOUT:
								zoomOut(256, 208);
								break;
							default:
								break;
							}
						}
					}
				}
			}
			// Option rows act once, on the press edge. Tool rows set currentTool, and the other
			// rows run their action at once.
			if (hoveredOption != -1) {
				if (((leftDown))
						&& (selectedGroup != -1)) {
					tool = toolOptions[selectedGroup][hoveredOption];
					if ((tool != Tool.NULL)
							&& (!prevLeftDown)){
						switch (tool) {
						case GRAVITY:
							gravityEnabled = !gravityEnabled;
							if(gravityEnabled){
								// Screen y grows with world y, so positive y points down the
								// screen and this gravity pulls bodies downward.
								world.gravity.set(0.0F, 9.80665F);
							}else{
								world.gravity.setZero();
							}
							break;
						case RESET:
							resetWorld();
							break;
						case T_COLORFUL:
							theme = Tool.T_COLORFUL;
							break;
						case T_SIMPLE:
							theme = Tool.T_SIMPLE;
							break;
						case T_DIGITAL:
							theme = Tool.T_DIGITAL;
							break;
						// Opens the data panel with an empty text area, unless a numbered slot has
						// already been loaded.
						case DATA:
							if (dataEnabled) {
								dataMode = true;
								dataArea.setText("");
								dataLabel.setText("テキスト形式でのデータの読み書きができます");
								add(saveButton);
								add(loadButton);
								add(closeButton);
								add(dataArea);
								add(dataLabel);
							}
							break;
						case QUALITY:
							antiAlias = !antiAlias;
							break;
						case SAVE:
							// Quick save keeps the text in memory. Quick load runs it back through
							// the same check as pasted text.
							savedData = toSaveString();
							break;
						case LOAD:
							loadSaveData(savedData);
							break;
						default:
							currentTool = tool;
						}
					}
				}
			}
			// trashState is 0 only while the pointer hovers the box, and hoverToolbar is true
			// there too, so this press does nothing else.
			if (trashState == 0) {
				if ((leftDown) && (!prevLeftDown)) {
					chaseCamera.target = null;
				}
			}
			// Toolbar hover state updates only while no button is held, so a press keeps its
			// target until release.
			if (hoverToolbar) {
				if ((!leftDown) && (!rightDown) && (!middleDown)) {
					hoveredTool = -1;
					hoveredOption = -1;
					if ((mouseX >= 0) && (mouseX < 512) && (mouseY >= 0)
							&& (mouseY < 32)) {
						// Each toolbar column is 32 px wide; for example, x = 100 gives column 3,
						// P_THEME.
						hoveredTool = (mouseX / 32);
					}
					int yIndex = mouseY - 32;
					boolean inOptions = false;
					// Hit test for the open option column: x in [32g + 32, 32g + 64) and y in [32,
					// 32n + 32) for group g with n rows. For example, group 2 has five rows,
					// covering x 96..127 and y 32..191. There y = 100 gives row (100 - 32) / 32 =
					// 2, which is ERASE.
					if ((selectedGroup != -1)
							&& (mouseX >= (selectedGroup << 5) + 32)
							&& (mouseX < (selectedGroup << 5) + 64)
							&& (mouseY >= 32)
							&& (mouseY < (toolOptions[selectedGroup].length << 5) + 32)) {
						inOptions = true;
					}
					if (inOptions) {
						hoveredOption = (yIndex / 32);
					}
					// The trash box covers x 482..511 and y 32..51, matching the box that
					// drawToolbar fills at (482, 32) with size 30 by 20.
					if (chaseCamera.target != null) {
						if ((mouseX >= 482) && (mouseX < 512) && (mouseY >= 32)
								&& (mouseY < 52)) {
							trashState = 0;
						} else {
							trashState = -1;
						}
					} else {
						trashState = -1;
					}
				}
			} else {
				// The pointer is over the scene, so toolbar hover is cleared and canvas gestures
				// are handled.
				hoveredOption = -1;
				hoveredTool = -1;
				if ((middleDown) && (!prevMiddleDown)) {
					dragStartY = mouseY;
					dragStartX = mouseX;
				}
				// Release actions for the tool in use.
				if ((!leftDown)
						&& (prevLeftDown)) {
					switch (currentTool) {
					case BOX: {
						// The box is centred halfway between the press and release points, and its
						// size is the screen extent divided by scale. At scale 100, a 30 by 8 px
						// drag gives 0.3 by 0.08 and makes a box, while a 4 px side gives 0.04 and
						// is dropped. drawScene's preview turns red by the same 0.05 test.
						float midX = (toolStartX + toWorldX(mouseX)) / 2.0F;
						float midY = (toolStartY + toWorldY(mouseY)) / 2.0F;
						float scaleX = Math.abs(toScreenX(toolStartX) - mouseX);
						float scaleY = Math.abs(toScreenY(toolStartY) - mouseY);
						if ((scaleX / scale > 0.05F)
								&& (scaleY / scale > 0.05F)) {
							world.addBody(new BoxShape(midX, midY,
									scaleX / scale, scaleY / scale, 0.0F, false));
						}
						break;
					}
					case CIRCLE: {
						// The centre is the press point. The radius is the screen drag length
						// divided by scale and must exceed 0.025, so at scale 100 a 3 px drag
						// (0.03) makes a circle and a 2 px drag (0.02) does not. The drag
						// direction becomes the starting angle.
						float centerX = toScreenX(toolStartX);
						float centerY = toScreenY(toolStartY);
						float radius = (float) Math.sqrt((mouseX - centerX) * (mouseX - centerX) + (mouseY - centerY) * (mouseY - centerY)) / scale;
						float angle = (float) Math.atan2(mouseY - centerY, mouseX - centerX);
						if (radius > 0.025F) {
							world.addBody(new CircleBody(toolStartX, toolStartY, radius, angle, false));
						}
						break;
					}
					case POLYGON:
						// Hands the points recorded while the button was held to pathRecorder,
						// which builds the body.
						pathRecorder.updateHull();
						break;
					case DRAG:
						// Flags the spring as done on release.
						if (dragSpring != null) {
							dragSpring.done = true;
						}
						break;
					case MOVE:
						// Clears the isFixed flag set when the body was grabbed.
						if (grabbedBody != null) {
							grabbedBody.isFixed = false;
						}
						break;
					case ROTATE:
						if (grabbedBody != null) {
							grabbedBody.isFixed = false;
						}
						break;
					case CLONE:
						if (grabbedBody != null) {
							grabbedBody.isFixed = false;
							// The clone was kept out of collisions while held, and collides again
							// on release.
							grabbedBody.collidable = true;
						}
						break;
					default:
						break;
					}
				}
			}
			// The chase target's position before and after this frame's update is stored, so
			// applyDrag can move the view with it.
			if (chaseCamera.target != null) {
				chaseCamera.prevX = chaseCamera.target.position.x;
				chaseCamera.prevY = chaseCamera.target.position.y;
			}
			// Paused frames still run world.cleanUp.
			if (running) {
				world.step();
			} else {
				world.cleanUp();
			}
			if (chaseCamera.target != null) {
				chaseCamera.curX = chaseCamera.target.position.x;
				chaseCamera.curY = chaseCamera.target.position.y;
			}
			chaseCamera.applyDrag();
			// Hover results are recomputed from scratch every frame.
			hoveredBody = null;
			hoveredJoint = null;
			if (!hoverToolbar) {
				// Right drag pans by the pointer's motion. A 10 px move to the right lowers
				// offsetX by 10, and since screen x = world x * scale - offsetX, the scene moves
				// 10 px right with the pointer.
				if (rightDown) {
					offsetX += prevMouseX - mouseX;
					offsetY += prevMouseY - mouseY;
				}
				// Hover picking runs only while the left button is up, and in that state any held
				// body is dropped.
				if (!leftDown) {
					grabbedBody = null;
					switch (currentTool) {
					case MOVE:
					case ROTATE:
					case FIXATE:
					case CLONE:
					case CHASE: {
						Body[] found;
						if ((found = world.bodiesAt(toWorldX(mouseX),
								toWorldY(mouseY))).length > 0) {
							// The last match is taken as the body under the pointer, as the press
							// handlers do.
							hoveredBody = found[(found.length - 1)];
						}
						break;
					}
					// ERASE hover tests joint markers before bodies. A joint is tested only from
					// its body with the higher layer, the side drawBodies draws it from. It counts
					// as hit within 0.04 world units of its anchors' midpoint, the marker's
					// radius. A hit ends the scan with no body hovered; otherwise the last body
					// containing the point wins.
					case ERASE: {
						for (Body body : bodies) {
							boolean foundJoint = false;
							for (Joint joint : body.fixtures) {
								if (body == joint.bodyA) {
									if (body.layer > joint.bodyB.layer) {
										Vector2D vector = joint.worldAnchorA
												.add(joint.worldAnchorB);
										vector.scaleLocal(0.5F);
										if (vector.sub(
												new Vector2D(
														toWorldX(mouseX),
														toWorldY(mouseY)))
												.length() <= 0.04F) {
											hoveredJoint = joint;
											foundJoint = true;
										}
									}
								} else if ((body == joint.bodyB)
										&& (body.layer > joint.bodyA.layer)) {
									Vector2D vector = joint.worldAnchorA
											.add(joint.worldAnchorB);
									vector.scaleLocal(0.5F);
									if (vector.sub(
											new Vector2D(toWorldX(mouseX),
													toWorldY(mouseY)))
											.length() <= 0.04F) {
										hoveredJoint = joint;
										foundJoint = true;
									}
								}
							}
							if (foundJoint) {
								hoveredBody = null;
								break;
							}
							if (World.containsPoint(
									toWorldX(mouseX),
									toWorldY(mouseY), body)) {
								hoveredBody = body;
							}
						}
						break;
					}
					default:
						break;
					}
				}
				// Press actions. The press point is stored in world units first, for BOX and
				// CIRCLE to use on release.
				if ((leftDown) && (!prevLeftDown)) {
					toolStartX = toWorldX(mouseX);
					toolStartY = toWorldY(mouseY);
					switch (currentTool) {
					case POLYGON:
						// A new stroke starts from the press point.
						pathRecorder.count = 0;
						pathRecorder.points[pathRecorder.count] = new Vector2D(toWorldX(mouseX), toWorldY(mouseY));
						pathRecorder.count++;
						break;
					case HINGE: {
						float worldX = toWorldX(mouseX);
						float worldY = toWorldY(mouseY);
						Body[] found;
						// With two or more bodies under the click, the top two are joined at the
						// click point, each anchor given as the click minus that body's position.
						// A pair that is already jointed, or made of two static bodies, gets
						// nothing, and the single-body pin below is skipped as well.
						if ((found = world.bodiesAt(worldX, worldY)).length >= 2) {
							Body top = found[found.length - 1];
							Body below = found[found.length - 2];
							if (!top.jointedBodies.contains(below) && (!top.isStatic || !below.isStatic)) {
								world.addJoint(new RevoluteJoint(below, top, worldX - below.position.x, worldY - below.position.y,
										worldX - top.position.x, worldY - top.position.y));
							}
							break;
						}
						Body top;
						// With a single body, it is pinned to a new static circle at the world
						// origin that is never added to the world. anchorA is then the click point
						// itself. A static body, or one already pinned this way, gets no pin.
						if (found.length > 0 && !(top = found[found.length - 1]).pinnedToWorld && !top.isStatic) {
							world.addJoint(new RevoluteJoint(new CircleBody(0.0F, 0.0F, 1.0F, 0.0F, true), top, worldX, worldY,
									worldX - top.position.x, worldY - top.position.y));
						}
						break;
					}
					// Same placement rules as HINGE, with a motor added.
					case MOTOR: {
						float worldX = toWorldX(mouseX);
						float worldY = toWorldY(mouseY);
						Body[] found;
						if ((found = world.bodiesAt(worldX, worldY)).length >= 2) {
							Body top = found[found.length - 1];
							Body below = found[found.length - 2];
							if (!top.jointedBodies.contains(below) && (!top.isStatic || !below.isStatic)) {
								RevoluteJoint hinge = new RevoluteJoint(below, top, worldX - below.position.x, worldY - below.position.y,
										worldX - top.position.x, worldY - top.position.y);
								hinge.enableMotor = true;
								// Motor strength is 40 times the summed inertia of the non-static
								// bodies. motorSpeed is π, or -π while shift is held.
								hinge.maxMotorTorque = ((top.isStatic ? 0.0F : top.inertia) + (below.isStatic ? 0.0F : below.inertia)) * 40.0F;
								hinge.motorSpeed = (float) (shiftDown ? -Math.PI : Math.PI);
								world.addJoint(hinge);
							}
							break;
						}
						Body top;
						if (found.length > 0 && !(top = found[found.length - 1]).pinnedToWorld && !top.isStatic) {
							RevoluteJoint hinge = new RevoluteJoint(new CircleBody(0.0F, 0.0F, 1.0F, 0.0F, true), top, worldX, worldY,
									worldX - top.position.x, worldY - top.position.y);
							hinge.enableMotor = true;
							// The single-body case only reaches here with a non-static body, so
							// the torque is that body's inertia times 40.
							hinge.maxMotorTorque = (top.isStatic ? 0.0F : top.inertia) * 40.0F;
							hinge.motorSpeed = (float) (shiftDown ? -Math.PI : Math.PI);
							world.addJoint(hinge);
						}
						break;
					}
					// Joins the top two bodies like HINGE, but with a HingeJoint. A single body
					// gets nothing, since there is no world-pin case here.
					case FIXATEHINGE: {
						float worldX = toWorldX(mouseX);
						float worldY = toWorldY(mouseY);
						Body[] found;
						if ((found = world.bodiesAt(worldX, worldY)).length >= 2) {
							Body top = found[found.length - 1];
							Body below = found[found.length - 2];
							if (!top.jointedBodies.contains(below) && (!top.isStatic || !below.isStatic)) {
								HingeJoint hinge = new HingeJoint(below, top, worldX - below.position.x, worldY - below.position.y,
										worldX - top.position.x, worldY - top.position.y);
								world.addJoint(hinge);
							}
						}
						break;
					}
					case DRAG: {
						// A new press retires the previous spring first, so only one DRAG spring
						// is created per press.
						if (dragSpring != null) {
							dragSpring.done = true;
						}
						Body[] found;
						// Only a non-static top body gets a spring, anchored at the click point.
						if ((found = world.bodiesAt(toWorldX(mouseX), toWorldY(mouseY))).length > 0
								&& !found[found.length - 1].isStatic) {
							dragSpring = new MouseJoint(found[found.length - 1], toWorldX(mouseX),
									toWorldY(mouseY));
							world.addJoint(dragSpring);
						}
						break;
					}
					// MOVE holds the top body fixed while the pointer carries it.
					case MOVE: {
						Body[] found;
						if ((found = world.bodiesAt(toWorldX(mouseX), toWorldY(mouseY))).length > 0) {
							grabbedBody = found[found.length - 1];
							grabbedBody.isFixed = true;
						}
						break;
					}
					case ROTATE: {
						Body[] found;
						if ((found = world.bodiesAt(toWorldX(mouseX), toWorldY(mouseY))).length > 0) {
							grabbedBody = found[found.length - 1];
							grabbedBody.isFixed = true;
							// A body with exactly one joint turns about that joint's world anchor
							// on its own side; any other body turns about its position. grabAngle
							// stores the angle minus the pointer's bearing from that pivot. For
							// example, angle 0.5 with bearing 0.2 gives 0.3, and a later bearing
							// of 1.0 sets the angle to 1.3.
							if (grabbedBody.fixtures.size() == 1) {
								Joint joint = grabbedBody.fixtures.get(0);
								if (grabbedBody == joint.bodyA) {
									grabAngle = grabbedBody.angle - (float) Math.atan2(toWorldY(mouseY) - joint.worldAnchorA.y,
											toWorldX(mouseX) - joint.worldAnchorA.x);
									break;
								}
								if (grabbedBody == joint.bodyB) {
									grabAngle = grabbedBody.angle - (float) Math.atan2(toWorldY(mouseY) - joint.worldAnchorB.y,
											toWorldX(mouseX) - joint.worldAnchorB.x);
								}
								break;
							}
							grabAngle = grabbedBody.angle - (float) Math.atan2(toWorldY(mouseY) - grabbedBody.position.y,
									toWorldX(mouseX) - grabbedBody.position.x);
						}
						break;
					}
					case FIXATE: {
						Body[] found;
						if ((found = world.bodiesAt(toWorldX(mouseX), toWorldY(mouseY))).length > 0) {
							Body body = found[found.length - 1];
							// Toggles static. Becoming static zeroes mass, inertia and both
							// inverses; becoming dynamic recomputes them from density through
							// setMass.
							boolean makeStatic = !body.isStatic;
							if (body.isStatic != makeStatic) {
								if (makeStatic) {
									body.isStatic = true;
									body.invInertia = 0.0F;
									body.inertia = 0.0F;
									body.invMass = 0.0F;
									body.mass = 0.0F;
									break;
								}
								body.isStatic = false;
								body.setMass(body.density);
							}
						}
						break;
					}
					case ERASE: {
						// The erase press uses the same joint-first rule as the hover pass.
						// hoveredJoint is null at this point, because it was cleared this step and
						// the hover pass is skipped while the button is down. So it is set only by
						// a hit, and that joint is flagged done.
						Body target = null;
						boolean foundJoint = false;
						for (Body body : bodies) {
							for (Joint joint : body.fixtures) {
								if (body == joint.bodyA) {
									if (body.layer > joint.bodyB.layer) {
										Vector2D vector = joint.worldAnchorA.add(joint.worldAnchorB);
										vector.scaleLocal(0.5F);
										if (vector.sub(new Vector2D(toWorldX(mouseX), toWorldY(mouseY))).length() <= 0.04F) {
											hoveredJoint = joint;
										}
										if (hoveredJoint != null) {
											foundJoint = true;
											hoveredJoint.done = true;
										}
									}
									continue;
								}
								if (body == joint.bodyB && body.layer > joint.bodyA.layer) {
									Vector2D vector = joint.worldAnchorA.add(joint.worldAnchorB);
									vector.scaleLocal(0.5F);
									if (vector.sub(new Vector2D(toWorldX(mouseX), toWorldY(mouseY))).length() <= 0.04F) {
										hoveredJoint = joint;
									}
									if (hoveredJoint != null) {
										foundJoint = true;
										hoveredJoint.done = true;
									}
								}
							}
							if (foundJoint) {
								hoveredBody = null;
								break;
							}
							if (World.containsPoint(toWorldX(mouseX), toWorldY(mouseY), body)) {
								target = body;
							}
						}
						// Otherwise the last body containing the point is flagged dead, which World
						// drops like a body that left the world.
						if (target != null && !foundJoint) {
							target.isDead = true;
						}
						break;
					}
					case CLONE: {
						Body[] found;
						if ((found = world.bodiesAt(toWorldX(mouseX), toWorldY(mouseY))).length > 0) {
							// The clone is added at once and follows the pointer while held, kept
							// fixed and out of collisions.
							grabbedBody = found[found.length - 1].clone();
							grabbedBody.isFixed = true;
							grabbedBody.collidable = false;
							world.addBody(grabbedBody);
						}
						break;
					}
					// Sets the chase target; a left press on the trash box clears it.
					case CHASE: {
						Body[] found;
						if ((found = world.bodiesAt(toWorldX(mouseX), toWorldY(mouseY))).length > 0) {
							Body body = found[found.length - 1];
							chaseCamera.target = body;
						}
						break;
					}
					default:
						break;
					}
				}
				// Held-left actions run only while no other button is down.
				if ((leftDown) && (!rightDown) && (!middleDown)) {
					switch (currentTool) {
					case POLYGON: {
						// Sampling pauses while shift is held and stops at 500 points. Each new
						// point is written into the next slot and kept only if it lies more than
						// 2.5 px and more than 0.025 world units from the last kept point;
						// otherwise the slot is overwritten next frame. At scale 100 a 3 px step
						// (0.03) is kept; at scale 500 it is only 0.006 and is not.
						if (!shiftDown && (pathRecorder.count > 0 && pathRecorder.count < 500)) {
							pathRecorder.points[pathRecorder.count] = new Vector2D(toWorldX(mouseX), toWorldY(mouseY));
							float distance;
							if ((distance = pathRecorder.points[pathRecorder.count - 1].sub(pathRecorder.points[pathRecorder.count]).length())
									* scale > 2.5F && distance > 0.025F) {
								pathRecorder.count++;
							}
						}
						break;
					}
					case DRAG:
						if (dragSpring != null) {
							// Moves the spring's pointer-side anchor to follow the pointer.
							dragSpring.worldAnchorB.set(toWorldX(mouseX), toWorldY(mouseY));
						}
						break;
					case MOVE:
						if (grabbedBody != null) {
							// Moves the body by the pointer's world-space motion since the last
							// frame.
							float dx = toWorldX(mouseX) - toWorldX(prevMouseX);
							float dy = toWorldY(mouseY) - toWorldY(prevMouseY);
							grabbedBody.position.x += dx;
							grabbedBody.position.y += dy;
							// For a body pinned to the world, each joint whose other side lies
							// outside the world's list has that side's anchor moved by the same
							// amount. For the hinge tools' pins, that anchor is the world pin
							// point, so the pin travels with the body.
							if (grabbedBody.pinnedToWorld) {
								for (Joint joint : grabbedBody.fixtures) {
									if (joint.bodyA.layer != -1 && joint.bodyB.layer != -1) {
										continue;
									}
									if (joint.bodyA == grabbedBody) {
										joint.anchorB.x += dx;
										joint.anchorB.y += dy;
										continue;
									}
									if (joint.bodyB == grabbedBody) {
										joint.anchorA.x += dx;
										joint.anchorA.y += dy;
									}
								}
							}
						}
						break;
					case ROTATE:
						if (grabbedBody != null) {
							// With one joint, the body turns about that joint's anchor. The
							// anchor's world position is taken before setAngle, the transform is
							// updated, and the body is moved back by the anchor's drift so the
							// anchor stays put. The second updateTransform makes the transform
							// match the moved position.
							if (grabbedBody.fixtures.size() == 1) {
								Joint joint = grabbedBody.fixtures.get(0);
								if (grabbedBody == joint.bodyA) {
									Vector2D anchorBefore = grabbedBody.transform.multiply(joint.anchorA).add(grabbedBody.position);
									grabbedBody.setAngle(grabAngle + (float) Math.atan2(toWorldY(mouseY) - joint.worldAnchorA.y,
											toWorldX(mouseX) - joint.worldAnchorA.x));
									grabbedBody.updateTransform();
									Vector2D shift = anchorBefore.sub(grabbedBody.transform.multiply(joint.anchorA).add(grabbedBody.position));
									grabbedBody.position.addLocal(shift);
									grabbedBody.updateTransform();
									break;
								}
								if (grabbedBody == joint.bodyB) {
									Vector2D anchorBefore = grabbedBody.transform.multiply(joint.anchorB).add(grabbedBody.position);
									grabbedBody.setAngle(grabAngle + (float) Math.atan2(toWorldY(mouseY) - joint.worldAnchorB.y,
											toWorldX(mouseX) - joint.worldAnchorB.x));
									grabbedBody.updateTransform();
									Vector2D shift = anchorBefore.sub(grabbedBody.transform.multiply(joint.anchorB).add(grabbedBody.position));
									grabbedBody.position.addLocal(shift);
									grabbedBody.updateTransform();
								}
								break;
							}
							// Otherwise the body turns about its own position.
							grabbedBody.setAngle(grabAngle + (float) Math.atan2(toWorldY(mouseY) - grabbedBody.position.y,
									toWorldX(mouseX) - grabbedBody.position.x));
						}
						break;
					case CLONE:
						if (grabbedBody != null) {
							// The clone follows the pointer's world-space motion.
							float dx = toWorldX(mouseX) - toWorldX(prevMouseX);
							float dy = toWorldY(mouseY) - toWorldY(prevMouseY);
							grabbedBody.position.x += dx;
							grabbedBody.position.y += dy;
						}
						break;
					default:
						break;
					}
				}
				if (middleDown) {
					// dragging with the middle button zooms around the point where the drag started
					float factor = 1.0F + (dragStartY - mouseY) * 0.0005F;
					// On each frame while the button is held, scale is multiplied by 1 + (startY -
					// y) * 0.0005. Holding 100 px above the start grows it 5% per frame, and 100
					// px below shrinks it 5%. The offset is then corrected as in zoomIn, so the
					// world point under the start stays there.
					float preX = toWorldX(dragStartX);
					float preY = toWorldY(dragStartY);
					scale *= factor;
					if (scale < 1.0F) {
						scale = 1.0F;
					}
					if (scale > 500.0F) {
						scale = 500.0F;
					}
					float newX = toWorldX(dragStartX);
					float newY = toWorldY(dragStartY);
					float dx = (preX - newX) * scale;
					float dy = (preY - newY) * scale;
					offsetX += dx;
					offsetY += dy;
				}
			}
			// With all buttons up, this decides whether the pointer is over the toolbar strip, the
			// open option column or the trash box. While it is, canvas gestures are ignored.
			if ((!leftDown) && (!rightDown) && (!middleDown)) {
				hoverToolbar = false;
				if ((mouseX >= 0) && (mouseX < 512) && (mouseY >= 0) && (mouseY < 32)) {
					hoverToolbar = true;
				}
				if ((selectedGroup != -1)
						&& (mouseX >= (selectedGroup << 5) + 32)
						&& (mouseX < (selectedGroup << 5) + 64)
						&& (mouseY >= 32)
						&& (mouseY < (toolOptions[selectedGroup].length << 5) + 32)) {
					hoverToolbar = true;
				}
				if ((chaseCamera.target != null) && (!leftDown) && (!rightDown) && (!middleDown)
						&& (mouseX >= 482) && (mouseX < 512) && (mouseY >= 32) && (mouseY < 52)) {
					hoverToolbar = true;
				}
			}
			// Each body's joint links are rebuilt from scratch. Every body's layer becomes its
			// index in the list, so a higher layer means drawn later; drawBodies and ERASE compare
			// layers to handle each joint from one side only. Drag springs are left out, so they
			// never count as fixtures for ROTATE's single-joint pivot or the erase pick.
			bodies = world.getBodies();
			for (int i = 0; i < bodies.length; i++) {
				Body body = bodies[i];
				body.layer = i;
				body.detachChildren();
				body.pinnedToWorld = false;
				body.jointedBodies.clear();
				body.fixtures.clear();
			}
			joints = world.getJoints();
			for (Joint joint : joints) {
				if (joint.jointType != JointType.JOINT_DRAG) {
					// bodyA always gets the joint in its fixtures; bodyB gets it only when bodyB
					// is in the world's list.
					joint.bodyA.addChild(joint.bodyB);
					joint.bodyA.fixtures.add(joint);
					// A layer of -1 is read as a body outside the world's list, such as the static
					// circle the hinge tools use as a world pin. The body inside is then marked
					// pinnedToWorld and the pair gets no jointedBodies entry.
					if (joint.bodyB.layer == -1) {
						joint.bodyA.pinnedToWorld = true;
					} else {
						joint.bodyB.fixtures.add(joint);
						if (joint.bodyA.layer == -1) {
							joint.bodyB.pinnedToWorld = true;
						} else {
							// jointedBodies records each jointed pair in both directions. The hinge
							// tools check it to refuse a second joint between the same two bodies.
							if (!joint.bodyA.jointedBodies
									.contains(joint.bodyB)) {
								joint.bodyA.jointedBodies
										.add(joint.bodyB);
							}
							if (!joint.bodyB.jointedBodies
									.contains(joint.bodyA)) {
								joint.bodyB.jointedBodies
										.add(joint.bodyA);
							}
						}
					}
				}
			}
		}
		// The finished frame is drawn into offscreenImage and then copied straight to the applet's
		// graphics.
		drawScene();
		Graphics g;
		// getGraphics returns null while the applet is not displayable; the frame is then kept
		// only for paint.
		if (((g = getGraphics()) != null) && (offscreenImage != null)) {
			g.drawImage(offscreenImage, 0, 0, null);
			// Flushes the toolkit's pending drawing so the frame shows at once.
			Toolkit.getDefaultToolkit().sync();
			g.dispose();
		}
	}

	/**
	 * Passes straight to paint, so a repaint only copies the last finished frame.
	 */
	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void paint(Graphics g) {
		g.drawImage(offscreenImage, 0, 0, null);
	}

	/**
	 * Replaces the world with one holding a single static BoxShape at (0, 1.2), and restores the
	 * default view, theme, gravity flag and time step. It also drops any recorded polygon points.
	 * running, selectedGroup and currentTool keep their values.
	 */
	private void resetWorld() {
		world = new World(
				new AABB(-1e3F, -1e3F, 1e3F, 1e3F));
		world.addBody(new BoxShape(0.0F, 1.2F, 7.0F, 0.4F, 0.0F, true));
		gravityEnabled = true;
		theme = Tool.T_COLORFUL;
		world.timeStep = 0.02F;
		scale = 100.0F;
		offsetX = -256.0F;
		offsetY = -208.0F;
		pathRecorder.count = 0;
	}

	/**
	 * Builds the scene text: an S header with view, theme and gravity, then one C or P record per
	 * circle or polygon body, one H record per revolute joint and one F record per fixate joint,
	 * and finally three check characters. Each record is a letter followed by name,value fields,
	 * each closed by '*', and ends with E* and a newline, e.g. C*pos,0.5,-1*stat,false*...*E*.
	 */
	final String toSaveString() {
		String msg = "";
		int groupIndex = 0;
		msg = msg + "S*";
		msg = msg + "off," + formatNumber(offsetX) + ","
				+ formatNumber(offsetY) + "*";
		msg = msg + "scale," + formatNumber(scale) + "*";
		msg = msg
				+ "theme,"
				+ ((theme == Tool.T_COLORFUL) ? "c"
						: (theme == Tool.T_SIMPLE) ? "s"
								: (theme == Tool.T_DIGITAL) ? "d" : "c") + "*";
		msg = msg + "gravity," + gravityEnabled + "*";
		msg = msg + "E*\n";
		for (Body body : bodies) {
			// Bodies are numbered in list order, and joint records refer to these numbers.
			// parseSaveData rebuilds bodies in the same order, so the numbers map back.
			body.groupIndex = groupIndex++;
			switch (body.bodyType) {
			case BODY_CIRCLE:
				CircleBody circle = (CircleBody) body;
				msg = msg + "C*";
				msg = msg + "pos," + formatNumber(circle.position.x)
						+ "," + formatNumber(circle.position.y) + "*";
				msg = msg + "stat," + circle.isStatic + "*";
				msg = msg + "rad," + formatNumber(circle.radius)
						+ "*";
				msg = msg + "dens," + formatNumber(circle.density)
						+ "*";
				msg = msg + "ang," + formatNumber(circle.angle)
						+ "*";
				msg = msg + "fric," + formatNumber(circle.friction)
						+ "*";
				msg = msg + "rest," + formatNumber(circle.restitution)
						+ "*";
				msg = msg + "col," + circle.color.getRed() + ","
						+ circle.color.getGreen() + ","
						+ circle.color.getBlue() + "*";
				msg = msg + "E*\n";
				break;
			case BODY_POLYGON:
				PolygonShape polygon = (PolygonShape) body;
				msg = msg + "P*";
				msg = msg + "vers";
				for (Vector2D v : polygon.localVertices) {
					msg = msg + "," + formatNumber(v.x) + ","
							+ formatNumber(v.y);
				}
				msg = msg + "*";
				msg = msg + "pos," + formatNumber(polygon.position.x)
						+ "," + formatNumber(polygon.position.y) + "*";
				msg = msg + "stat," + polygon.isStatic + "*";
				msg = msg + "dens," + formatNumber(polygon.density)
						+ "*";
				msg = msg + "ang," + formatNumber(polygon.angle)
						+ "*";
				msg = msg + "fric," + formatNumber(polygon.friction)
						+ "*";
				msg = msg + "rest,"
						+ formatNumber(polygon.restitution) + "*";
				msg = msg + "col," + polygon.color.getRed() + ","
						+ polygon.color.getGreen() + ","
						+ polygon.color.getBlue() + "*";
				msg = msg + "E*\n";
				break;
			default:
				break;
			}
		}
		for (Joint joint : joints) {
			if (joint.jointType == JointType.JOINT_REVOLUTE) {
				RevoluteJoint hinge = (RevoluteJoint) joint;
				msg = msg + "H*";
				// A joint side whose body is outside the bodies list writes that body's own
				// groupIndex, which this method never assigns. parseSaveData reads -1 on an H
				// record as a new static pin circle.
				msg = msg + "body," + hinge.bodyA.groupIndex + "," + hinge.bodyB.groupIndex
						+ "*";
				msg = msg + "relpos," + formatNumber(hinge.anchorA.x) + "," + formatNumber(hinge.anchorA.y)
						+ "," + formatNumber(hinge.anchorB.x) + "," + formatNumber(hinge.anchorB.y) + "*";
				msg = msg + "motor," + hinge.enableMotor + "*";
				msg = msg + "torque," + formatNumber(hinge.maxMotorTorque) + "*";
				msg = msg + "speed," + formatNumber(hinge.motorSpeed) + "*";
				msg = msg + "E*\n";
			}
			if (joint.jointType == JointType.JOINT_FIXATE) {
				HingeJoint hinge = (HingeJoint)joint;
				msg = msg + "F*";
				msg = msg + "body," + hinge.bodyA.groupIndex + "," + hinge.bodyB.groupIndex
						+ "*";
				msg = msg + "relpos," + formatNumber(hinge.anchorA.x) + "," + formatNumber(hinge.anchorA.y)
						+ "," + formatNumber(hinge.anchorB.x) + "," + formatNumber(hinge.anchorB.y) + "*";
				msg = msg + "E*\n";
			}
		}
		// three trailing check characters derived from a rolling hash of the text
		int sum = 0;
		// Newlines are left out of the hash, matching loadSaveData, which strips whitespace before
		// hashing. The int arithmetic wraps on overflow.
		for (int i = 0; i < msg.length(); i++){
			if(msg.charAt(i) != '\n'){
				sum = sum*31 + msg.charAt(i);
			}
		}
		// The three characters encode bits 0-3, 8-11 and 16-19 of the hash as '0'+n, 'A'+n and
		// 'a'+n. For a hash of 0x12345 they are 5, D and b.
		msg = msg + (char)('0' + (sum & 0xF));
		msg = msg + (char)('A' + ((sum & 0xFFF) >> 8));
		msg = msg + (char)('a' + ((sum & 0xFFFFF) >> 16));
		return msg;
	}

	/**
	 * Returns false, leaving the scene unchanged, when the text is null or too short, or when any
	 * of its last three characters disagrees with the hash of the rest. Otherwise it parses the
	 * text and returns parseSaveData's result.
	 */
	private boolean loadSaveData(String saveData) {
		if((saveData == null) || (saveData.length() < 3)){
			return false;
		}
		// Whitespace is removed before hashing, so text with added line breaks, tabs or spaces
		// still passes as long as its other characters are intact.
		String msg = saveData.replaceAll("\n|\r|\t| ", "");
		if(msg.length() < 3){
			return false;
		}
		int sum = 0;
		// Hashes every character except the three check characters at the end.
		for (int i = 0; i < msg.length()-3; i++) {
			sum = sum*31 + msg.charAt(i);
		}
		if(msg.charAt(msg.length()-3) != (char)('0' + (sum & 0xF))){
			return false;
		}
		if(msg.charAt(msg.length()-2) != (char)('A' + ((sum & 0xFFF) >> 8))){
			return false;
		}
		if(msg.charAt(msg.length()-1) != (char)('a' + ((sum & 0xFFFFF) >> 16))){
			return false;
		}
		return parseSaveData(msg);
	}

	/**
	 * Replaces the world and the view with what the text describes. The tokens split on '*' are
	 * walked in order. S, C, P, H or F opens a record whose fields are read until the token E,
	 * matched by name prefix so their order inside a record does not matter. Fields a record omits
	 * keep the defaults set here. The check characters form a final token that matches no record
	 * letter.
	 */
	private boolean parseSaveData(String saveData) {
		String msg = saveData.replaceAll("\n|\r|\t| ", "");
		world = new World(
				new AABB(-1e3F, -1e3F, 1e3F, 1e3F));
		world.timeStep = 0.02F;
		scale = 100.0F;
		offsetX = -256.0F;
		offsetY = -208.0F;
		String[] codes = msg.split("\\*");
		// Bodies are kept in read order, so an index in a joint record maps to the body written at
		// that position. This local list shadows the bodies field, which step refreshes from the
		// world.
		ArrayList<Body> bodies = new ArrayList<Body>();
		// The theme falls back to colourful unless the header names another. Gravity is only
		// changed when the header has a gravity field.
		theme = Tool.T_COLORFUL;
		for (int i = 0; i < codes.length; i++) {
			String[] data;
			if (codes[i].equals("S")) {
				while (!codes[(++i)].equals("E")) {
					if (codes[i].startsWith("off")) {
						data = codes[i].split("\\,");
						offsetX = Float.parseFloat(data[1]);
						offsetY = Float.parseFloat(data[2]);
					}
					if (codes[i].startsWith("scale")) {
						data = codes[i].split("\\,");
						scale = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("theme")) {
						data = codes[i].split("\\,");
						if (data[1].equals("c")) {
							theme = Tool.T_COLORFUL;
						} else if (data[1].equals("s")) {
							theme = Tool.T_SIMPLE;
						} else if (data[1].equals("d")) {
							theme = Tool.T_DIGITAL;
						}
					}
					if (codes[i].startsWith("gravity")) {
						data = codes[i].split("\\,");
						// The assignment inside the condition also updates gravityEnabled.
						if(gravityEnabled = Boolean.parseBoolean(data[1])){
							world.gravity.set(0.0F, 9.80665F);
						}else{
							world.gravity.setZero();
						}
					}
				}
			}
			if (codes[i].equals("C")) {
				Vector2D pos = null;
				boolean isStatic = false;
				float radius = 0.0F;
				float density = 0.0F;
				float angle = 0.0F;
				float friction = 0.0F;
				float restitution = 0.0F;
				Color color = null;
				while (!codes[(++i)].equals("E")) {
					if (codes[i].startsWith("pos")) {
						data = codes[i].split("\\,");
						pos = new Vector2D(Float.parseFloat(data[1]), Float
								.parseFloat(data[2]));
					}
					if (codes[i].startsWith("stat")) {
						data = codes[i].split("\\,");
						isStatic = Boolean.parseBoolean(data[1]);
					}
					if (codes[i].startsWith("rad")) {
						data = codes[i].split("\\,");
						radius = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("dens")) {
						data = codes[i].split("\\,");
						density = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("ang")) {
						data = codes[i].split("\\,");
						angle = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("fric")) {
						data = codes[i].split("\\,");
						friction = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("rest")) {
						data = codes[i].split("\\,");
						restitution = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("col")) {
						data = codes[i].split("\\,");
						color = new Color(Integer.parseInt(data[1]), Integer
								.parseInt(data[2]), Integer.parseInt(data[3]));
					}
				}
				CircleBody result = new CircleBody(pos.x, pos.y, radius, angle,
						isStatic);
				// setMass derives the mass from the saved density.
				result.setMass(density);
				result.color = color;
				result.friction = friction;
				result.restitution = restitution;
				world.addBody(result);
				bodies.add(result);
			}
			if (codes[i].equals("P")) {
				Vector2D position = null;
				float[] vx = null;
				float[] vy = null;
				boolean isStatic = false;
				float density = 0.0F;
				float angle = 0.0F;
				float friction = 0.0F;
				float restitution = 0.0F;
				Color color = null;
				while (!codes[(++i)].equals("E")) {
					if (codes[i].startsWith("pos")) {
						data = codes[i].split("\\,");
						position = new Vector2D(Float.parseFloat(data[1]), Float.parseFloat(data[2]));
					}
					if (codes[i].startsWith("vers")) {
						data = codes[i].split("\\,");
						// vers holds x,y pairs after its name, so a split into 2n + 1 parts gives
						// n vertices; for example, vers,0,0,1,0,0,1 gives three.
						vx = new float[(data.length - 1) / 2];
						vy = new float[(data.length - 1) / 2];
						for (int j = 0, k = 0; j < data.length-1; j += 2, k++) {
							vx[k] = Float.parseFloat(data[(j+1)]);
							vy[k] = Float.parseFloat(data[(j+2)]);
						}
					}
					if (codes[i].startsWith("stat")) {
						data = codes[i].split("\\,");
						isStatic = Boolean.parseBoolean(data[1]);
					}
					if (codes[i].startsWith("dens")) {
						data = codes[i].split("\\,");
						density = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("ang")) {
						data = codes[i].split("\\,");
						angle = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("fric")) {
						data = codes[i].split("\\,");
						friction = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("rest")) {
						data = codes[i].split("\\,");
						restitution = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("col")) {
						data = codes[i].split("\\,");
						color = new Color(Integer.parseInt(data[1]),
								Integer.parseInt(data[2]), Integer.parseInt(data[3]));
					}
				}
				PolygonShape result = new PolygonShape(vx, vy,
						isStatic);
				// The position is set after construction, and the angle is applied through
				// setAngle before the mass is derived.
				result.position = position;
				result.setAngle(angle);
				result.setMass(density);
				result.color = color;
				result.friction = friction;
				result.restitution = restitution;
				world.addBody(result);
				bodies.add(result);
			}
			if (codes[i].equals("H")) {
				Vector2D relPosA = null;
				Vector2D relPosB = null;
				boolean enableMotor = false;
				float maxMotorTorque = 0.0F;
				float motorSpeed = 0.0F;
				int bodyIndexA = 0;
				int bodyIndexB = 0;
				while (!codes[(++i)].equals("E")) {
					if (codes[i].startsWith("body")) {
						data = codes[i].split("\\,");
						bodyIndexA = Integer.parseInt(data[1]);
						bodyIndexB = Integer.parseInt(data[2]);
					}
					if (codes[i].startsWith("relpos")) {
						data = codes[i].split("\\,");
						relPosA = new Vector2D(Float.parseFloat(data[1]), Float.parseFloat(data[2]));
						relPosB = new Vector2D(Float.parseFloat(data[3]), Float.parseFloat(data[4]));
					}
					if (codes[i].startsWith("motor")) {
						data = codes[i].split("\\,");
						enableMotor = Boolean.parseBoolean(data[1]);
					}
					if (codes[i].startsWith("torque")) {
						data = codes[i].split("\\,");
						maxMotorTorque = Float.parseFloat(data[1]);
					}
					if (codes[i].startsWith("speed")) {
						data = codes[i].split("\\,");
						motorSpeed = Float.parseFloat(data[1]);
					}
				}
				Body bodyA;
				// Index -1 stands for a side outside the world: a new static unit circle at the
				// origin that is never added to the world, like the pin the hinge tools create.
				if(bodyIndexA == -1){
					bodyA = new CircleBody(0, 0, 1, 0, true);
				}else{
					bodyA = bodies.get(bodyIndexA);
				}
				Body bodyB;
				if(bodyIndexB == -1){
					bodyB = new CircleBody(0, 0, 1, 0, true);
				}else{
					bodyB = bodies.get(bodyIndexB);
				}
				// The zero anchors passed in here are replaced by the saved relpos values.
				RevoluteJoint hinge = new RevoluteJoint(bodyA, bodyB, 0.0F, 0.0F, 0.0F, 0.0F);
				hinge.anchorA = relPosA;
				hinge.anchorB = relPosB;
				hinge.enableMotor = enableMotor;
				hinge.maxMotorTorque = maxMotorTorque;
				hinge.motorSpeed = motorSpeed;
				world.addJoint(hinge);
			}
			if (codes[i].equals("F")) {
				Vector2D relPosA = null;
				Vector2D relPosB = null;
				int bodyIndexA = 0;
				int bodyIndexB = 0;
				while (!codes[(++i)].equals("E")) {
					if (codes[i].startsWith("body")) {
						data = codes[i].split("\\,");
						bodyIndexA = Integer.parseInt(data[1]);
						bodyIndexB = Integer.parseInt(data[2]);
					}
					if (codes[i].startsWith("relpos")) {
						data = codes[i].split("\\,");
						relPosA = new Vector2D(Float.parseFloat(data[1]), Float.parseFloat(data[2]));
						relPosB = new Vector2D(Float.parseFloat(data[3]), Float.parseFloat(data[4]));
					}
				}
				// F records take both of their bodies from the list.
				Body bodyA = bodies.get(bodyIndexA);
				Body bodyB = bodies.get(bodyIndexB);
				HingeJoint hinge = new HingeJoint(bodyA, bodyB, 0.0F, 0.0F, 0.0F, 0.0F);
				hinge.anchorA = relPosA;
				hinge.anchorB = relPosB;
				world.addJoint(hinge);
			}
		}
		return true;
	}

	/**
	 * Formats with numberFormat, so 0.1f is written as 0.1.
	 */
	private String formatNumber(float num) {
		return numberFormat.format(num);
	}

	/**
	 * Shrinks scale by 2% per call, not below 1, keeping the world point under (mouseX, mouseY) in
	 * place. Example: scale 100, offsetX -256, mouseX 356 give preX 1.0. At scale 98, newX is 100
	 * / 98, about 1.0204, so dx = (1.0 - 1.0204) * 98 = -2 and offsetX becomes -258. Then (356 -
	 * 258) / 98 = 1.0 again.
	 */
	private void zoomOut(int mouseX, int mouseY) {
		float preX = toWorldX(mouseX);
		float preY = toWorldY(mouseY);
		scale *= 0.98F;
		if (scale < 1.0F) {
			scale = 1.0F;
		}
		float newX = toWorldX(mouseX);
		float newY = toWorldY(mouseY);
		float dx = (preX - newX) * scale;
		float dy = (preY - newY) * scale;
		offsetX += dx;
		offsetY += dy;
	}

	/**
	 * Grows scale by 2% per call, up to 500, keeping the point under (mouseX, mouseY) in place the
	 * same way as zoomOut.
	 */
	private void zoomIn(int mouseX, int mouseY) {
		float preX = toWorldX(mouseX);
		float preY = toWorldY(mouseY);
		scale *= 1.02F;
		if (scale > 500.0F) {
			scale = 500.0F;
		}
		float newX = toWorldX(mouseX);
		float newY = toWorldY(mouseY);
		float dx = (preX - newX) * scale;
		float dy = (preY - newY) * scale;
		offsetX += dx;
		offsetY += dy;
	}

	/**
	 * Gift-wrapping convex hull of the first vertexCount points. It starts at the vertex with the
	 * smallest y (ties: smallest x). From each hull vertex it picks the vertex whose direction has
	 * the largest dot product with the previous step's direction, the smallest turn. In a y-up
	 * frame the hull comes out counter-clockwise. Ties go to the lowest index. If more than
	 * vertexCount picks occur, the out-of-range write is caught and the hull ends there.
	 */
	static Vector2D[] convexHull(Vector2D[] vertices,
			int vertexCount) {
		Vector2D[] hull = new Vector2D[vertexCount];
		int hullCount = 0;

		int startIndex = -1;
		for (int i = 0; i < vertexCount; i++) {
			if (startIndex == -1) {
				startIndex = i;
			}else {
				if(vertices[startIndex].y > vertices[i].y) {
					startIndex = i;
				} else if ((vertices[startIndex].y == vertices[i].y) && (vertices[startIndex].x > vertices[i].x)) {
					startIndex = i;
				}
			}
		}
		hull[0] = vertices[startIndex];
		hullCount++;

		int prevIndex = startIndex;
		// lineA is the direction of the last hull step, and +x for the first pick from the lowest
		// vertex.
		Vector2D lineA = new Vector2D(1.0F, 0.0F);
		Vector2D lineB = null;
		while (true) {
			int hitIndex = -1;
			float cosTheta = Float.NEGATIVE_INFINITY;
			for (int i = 0; i < vertexCount; i++) {
				if (i != startIndex)
				{
					Vector2D candidate;
					((candidate = vertices[i]
							.sub(vertices[startIndex]))).normalize();
					float check;
					if ((check = lineA.dot(candidate)) > cosTheta) {
						hitIndex = i;
						cosTheta = check;
						lineB = candidate;
					}
				}
			}
			lineA = lineB;
			// prevIndex still holds the first hull vertex, so the loop ends when the wrap returns
			// to it.
			if (prevIndex == hitIndex) {
				break;
			}
			try
			{
				hull[hullCount] = vertices[hitIndex];
				startIndex = hitIndex;
				hullCount++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}
		}
		Vector2D[] result = new Vector2D[hullCount];
		System.arraycopy(hull, 0, result, 0, hullCount);

		return result;
	}

	/**
	 * Same gift wrapping as convexHull, but every scan runs from the last index down, so ties for
	 * the start vertex and for each next vertex go to the highest index instead of the lowest.
	 */
	static Vector2D[] convexHullReverse(Vector2D[] vertices,
			int vertexCount) {
		Vector2D[] hull = new Vector2D[vertexCount];
		int hullCount = 0;

		int startIndex = -1;
		for (int i = vertexCount-1; i >= 0; i--) {
			if (startIndex == -1) {
				startIndex = i;
			}else {
				if(vertices[startIndex].y > vertices[i].y) {
					startIndex = i;
				} else if ((vertices[startIndex].y == vertices[i].y) && (vertices[startIndex].x > vertices[i].x)) {
					startIndex = i;
				}
			}
		}
		hull[0] = vertices[startIndex];
		hullCount++;

		int prevIndex = startIndex;
		Vector2D lineA = new Vector2D(1.0F, 0.0F);
		Vector2D lineB = null;
		while (true) {
			int hitIndex = -1;
			float cosTheta = Float.NEGATIVE_INFINITY;
			for (int i = vertexCount-1; i >= 0; i--) {
				if (i != startIndex)
				{
					Vector2D candidate;
					((candidate = vertices[i]
							.sub(vertices[startIndex]))).normalize();
					float check;
					if ((check = lineA.dot(candidate)) > cosTheta) {
						hitIndex = i;
						cosTheta = check;
						lineB = candidate;
					}
				}
			}
			lineA = lineB;
			if (prevIndex == hitIndex) {
				break;
			}
			try
			{
				hull[hullCount] = vertices[hitIndex];
				startIndex = hitIndex;
				hullCount++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				break;
			}
		}
		Vector2D[] result = new Vector2D[hullCount];
		System.arraycopy(hull, 0, result, 0, hullCount);

		return result;
	}

	/**
	 * Screen to world: (screen + offset) / scale. With scale 100 and offsetX -256, screen x 256 is
	 * world 0 and screen x 356 is world 1.
	 */
	final float toWorldX(float screenX) {
		return (screenX + offsetX) / scale;
	}

	final float toWorldY(float screenY) {
		return (screenY + offsetY) / scale;
	}

	/**
	 * World to screen, the inverse of toWorldX.
	 */
	private float toScreenX(float worldX) {
		return worldX * scale - offsetX;
	}

	private float toScreenY(float worldY) {
		return worldY * scale - offsetY;
	}

	/**
	 * Composes the frame in order: the theme background, the world-bounds field, bodies and
	 * joints, a preview of the shape being drawn, the toolbar, a faint caption, and in data mode a
	 * half-transparent black overlay.
	 */
	private void drawScene() {
		switch (theme) {
		case T_COLORFUL: canvas.setColor(new Color(0, 0, 0));
			canvas.fillRect(0, 0, 512, 384);
			canvas.setColor(new Color(155, 190, 255));
			break;
		case T_SIMPLE: canvas.setColor(new Color(0, 0, 0));
			canvas.fillRect(0, 0, 512, 384);
			canvas.setColor(new Color(155, 190, 255));
			break;
		case T_DIGITAL: canvas.setColor(new Color(64, 64, 64));
			canvas.fillRect(0, 0, 512, 384);
			canvas.setColor(new Color(0, 0, 0));
			break;
		default:
			break;
		}
		// The world bounds are converted to screen pixels and clipped to the 512 by 384 canvas
		// before filling with the colour chosen above. At the default view the bounds cover the
		// whole canvas; the background colour shows only past the bounds' edge.
		int x0 = (int)Math.max(toScreenX(world.bounds.minX), 0.0F);
		int y0 = (int)Math.max(toScreenY(world.bounds.minY), 0.0F);
		int x1 = (int)Math.min(toScreenX(world.bounds.maxX), 512.0F);
		int y1 = (int)Math.min(toScreenY(world.bounds.maxY), 384.0F);
		canvas.fillRect(x0, y0, x1 - x0, y1 - y0);
		Stroke origStroke = canvas.getStroke();
		// Quality mode draws 1.5 px outlines; low quality draws 1 px.
		if (antiAlias) {
			canvas.setStroke(new BasicStroke(1.5F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
		} else {
			canvas.setStroke(new BasicStroke(1.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
		}
		drawBodies();
		// While the left button draws on the scene, the pending shape is previewed. It is blue
		// when release would create it and red when it is too small, by the same tests step uses.
		if (!hoverToolbar) {
			if (leftDown) {
				switch (currentTool) {
				case BOX: {
					float midX = (toScreenX(toolStartX) + mouseX) / 2.0F;
					float midY = (toScreenY(toolStartY) + mouseY) / 2.0F;
					float scaleX = Math.abs(toScreenX(toolStartX) - mouseX);
					float scaleY = Math.abs(toScreenY(toolStartY) - mouseY);
					if ((scaleX / scale > 0.05F)
							&& (scaleY / scale > 0.05F)) {
						canvas.setColor(new Color(64, 64, 255));
					} else {
						canvas.setColor(new Color(255, 64, 64));
					}
					drawRect(midX, midY, scaleX, scaleY);
					break;
				}
				case CIRCLE: {
					float centerX = toScreenX(toolStartX);
					float centerY = toScreenY(toolStartY);
					float radius = (float) Math.sqrt((mouseX - centerX) * (mouseX - centerX) + (mouseY - centerY) * (mouseY - centerY));
					float angle = (float) Math.atan2(mouseY - centerY, mouseX - centerX);
					if (radius / scale > 0.025F) {
						canvas.setColor(new Color(64, 64, 255));
					} else {
						canvas.setColor(new Color(255, 64, 64));
					}
					drawCircle(centerX, centerY, radius);
					drawLine(centerX, centerY, centerX + (float) Math.cos(angle) * radius, centerY + (float) Math.sin(angle) * radius);
					break;
				}
				case POLYGON: {
					// The recorded points, plus the pointer as a last, open vertex.
					float[] vx = new float[pathRecorder.count + 1];
					float[] vy = new float[pathRecorder.count + 1];
					for (int i = 0; i < pathRecorder.count; i++) {
						vx[i] = toScreenX(pathRecorder.points[i].x);
						vy[i] = toScreenY(pathRecorder.points[i].y);
					}
					vx[pathRecorder.count] = mouseX;
					vy[pathRecorder.count] = mouseY;
					canvas.setColor(new Color(64, 64, 255));
					drawOpenPolyline(vx, vy);
					break;
				}
				default:
					break;
				}
			}
		}
		canvas.setStroke(origStroke);
		drawToolbar();
		// Caption in the lower-left corner, recoloured before drawing.
		textRenderer.recolor(new Color(0, 0, 0, 0),
				new Color(64, 64, 64, 96));
		textRenderer.drawString(
				"(C)2010 EXAMPLE-STUDIO", 2.0F, 370.0F, canvas);
		if(dataMode){
			canvas.setColor(new Color(0, 0, 0, 128));
			canvas.fillRect(0, 0, 512, 384);
		}
	}

	/**
	 * Draws every body in list order, so later bodies cover earlier ones, with each body's joints
	 * right after it, then all drag springs. The canvas is shifted by -offset, so a point drawn at
	 * world * scale lands at world * scale - offset, its screen position.
	 */
	private void drawBodies() {
		AffineTransform origTransform = canvas.getTransform();
		canvas.translate(-offsetX, -offsetY);
		canvas.setRenderingHints(antiAlias ? smoothHints : plainHints);

		// Each body's shape is drawn under its own saved transform, and the static marker under
		// another, so translations and rotations never leak to the next body.
		for (Body body : bodies) {
			AffineTransform savedTransform = canvas.getTransform();
			switch (theme) {
			case T_COLORFUL: {
				switch (body.bodyType) {
				case BODY_CIRCLE: {
					// Circles are drawn about the origin after translating to the centre. The
					// canvas is rotated by the body's angle only for the radius line that shows
					// its rotation.
					canvas.translate(body.position.x * scale, body.position.y * scale);
					CircleBody circle = (CircleBody)body;
					if (hoveredBody == body) {
						// Hovered bodies are lightened by 64 per channel, capped at 255.
						canvas.setColor(new Color(Math.min(255, circle.color.getRed() + 64),
								Math.min(255, circle.color.getGreen() + 64),
								Math.min(255, circle.color.getBlue() + 64)));
					} else {
						canvas.setColor(circle.color);
					}
					fillCircle(0.0F, 0.0F, circle.radius * scale);
					canvas.setColor(new Color(0, 0, 0));
					drawCircle(0.0F, 0.0F, circle.radius * scale);
					canvas.rotate(body.angle);
					drawLine(0.0F, 0.0F, circle.radius * scale, 0.0F);
					break;
				}
				case BODY_POLYGON: {
					PolygonShape poly = (PolygonShape)body;
					// Polygons use worldVertices, which are already placed and rotated, so only
					// scaling is needed.
					float[] vx = new float[poly.vertexCount];
					float[] vy = new float[poly.vertexCount];
					for (int j = 0; j < poly.vertexCount; j++) {
						vx[j] = (poly.worldVertices[j].x * scale);
						vy[j] = (poly.worldVertices[j].y * scale);
					}
					if (hoveredBody == body) {
						canvas.setColor(new Color(Math.min(255, poly.color.getRed() + 64),
								Math.min(255, poly.color.getGreen() + 64),
								Math.min(255, poly.color.getBlue() + 64)));
					} else {
						canvas.setColor(poly.color);
					}
					fillPolyline(vx, vy);
					canvas.setColor(new Color(0, 0, 0));
					drawPolyline(vx, vy);
					break;
				}
				default:
					break;
				}
				canvas.setTransform(savedTransform);
				AffineTransform markerTransform = canvas.getTransform();
				canvas.translate(body.position.x * scale, body.position.y * scale);
				// Static bodies carry a 16-point cross in body-centred coordinates scaled by
				// scale, so it grows with zoom. At scale 100 it spans about 15.5 px, from -0.08 to
				// 0.075 units.
				if(body.isStatic){
					canvas.setColor(new Color(128, 128, 128));
					fillPolygon(
							-0.08F * scale,-0.045F * scale,
							-0.045F *scale,-0.08F * scale,
							-0.005F *scale,-0.04F * scale,
							0.0F * scale,-0.04F * scale,
							0.04F *scale,-0.08F * scale,
							0.075F * scale,-0.045F * scale,
							0.035F * scale,-0.005F * scale,
							0.035F * scale,0.0F * scale,
							0.075F *scale,0.04F * scale,
							0.04F *scale,0.075F * scale,
							0.0F * scale,0.035F * scale,
							-0.005F * scale,0.035F * scale,
							-0.045F * scale,0.075F * scale,
							-0.08F * scale,0.04F * scale,
							-0.04F * scale,0.0F * scale,
							-0.04F * scale,-0.005F * scale);
					canvas.setColor(new Color(0, 0, 0));
					drawPolygon(
							-0.08F * scale,-0.045F * scale,
							-0.045F *scale,-0.08F * scale,
							-0.005F *scale,-0.04F * scale,
							0.0F * scale,-0.04F * scale,
							0.04F *scale,-0.08F * scale,
							0.075F * scale,-0.045F * scale,
							0.035F * scale,-0.005F * scale,
							0.035F * scale,0.0F * scale,
							0.075F *scale,0.04F * scale,
							0.04F *scale,0.075F * scale,
							0.0F * scale,0.035F * scale,
							-0.005F * scale,0.035F * scale,
							-0.045F * scale,0.075F * scale,
							-0.08F * scale,0.04F * scale,
							-0.04F * scale,0.0F * scale,
							-0.04F * scale,-0.005F * scale);
				}
				canvas.setTransform(markerTransform);
				break;
			}
			case T_SIMPLE: {
				switch (body.bodyType) {
				case BODY_CIRCLE: {
					canvas.translate(body.position.x * scale, body.position.y * scale);
					CircleBody circle = (CircleBody)body;
					// The simple theme shows static bodies light grey and others white, with a
					// blue outline for the hovered body.
					canvas.setColor(body.isStatic ? new Color(208, 208, 208) : new Color(255, 255, 255));
					fillCircle(0.0F, 0.0F, circle.radius * scale);
					if (hoveredBody == body) {
						canvas.setColor(new Color(0, 0, 255));
					} else {
						canvas.setColor(new Color(0, 0, 0));
					}
					drawCircle(0.0F, 0.0F, circle.radius * scale);
					canvas.rotate(body.angle);
					drawLine(0.0F, 0.0F, circle.radius * scale, 0.0F);
					break;
				}
				case BODY_POLYGON: {
					PolygonShape poly = (PolygonShape)body;
					float[] vx = new float[poly.vertexCount];
					float[] vy = new float[poly.vertexCount];
					for (int j = 0; j < poly.vertexCount; j++) {
						vx[j] = (poly.worldVertices[j].x * scale);
						vy[j] = (poly.worldVertices[j].y * scale);
					}
					canvas.setColor(body.isStatic ? new Color(208, 208, 208) : new Color(255, 255, 255));
					fillPolyline(vx, vy);
					if (hoveredBody == body) {
						canvas.setColor(new Color(0, 0, 255));
					} else {
						canvas.setColor(new Color(0, 0, 0));
					}
					drawPolyline(vx, vy);
					break;
				}
				default:
					break;
				}
				canvas.setTransform(savedTransform);
				AffineTransform markerTransform = canvas.getTransform();
				canvas.translate(body.position.x * scale, body.position.y * scale);
				if(body.isStatic){
					canvas.setColor(new Color(128, 128, 128));
					fillPolygon(
							-0.08F * scale,-0.045F * scale,
							-0.045F *scale,-0.08F * scale,
							-0.005F *scale,-0.04F * scale,
							0.0F * scale,-0.04F * scale,
							0.04F *scale,-0.08F * scale,
							0.075F * scale,-0.045F * scale,
							0.035F * scale,-0.005F * scale,
							0.035F * scale,0.0F * scale,
							0.075F *scale,0.04F * scale,
							0.04F *scale,0.075F * scale,
							0.0F * scale,0.035F * scale,
							-0.005F * scale,0.035F * scale,
							-0.045F * scale,0.075F * scale,
							-0.08F * scale,0.04F * scale,
							-0.04F * scale,0.0F * scale,
							-0.04F * scale,-0.005F * scale);
					canvas.setColor(new Color(0, 0, 0));
					drawPolygon(
							-0.08F * scale,-0.045F * scale,
							-0.045F *scale,-0.08F * scale,
							-0.005F *scale,-0.04F * scale,
							0.0F * scale,-0.04F * scale,
							0.04F *scale,-0.08F * scale,
							0.075F * scale,-0.045F * scale,
							0.035F * scale,-0.005F * scale,
							0.035F * scale,0.0F * scale,
							0.075F *scale,0.04F * scale,
							0.04F *scale,0.075F * scale,
							0.0F * scale,0.035F * scale,
							-0.005F * scale,0.035F * scale,
							-0.045F * scale,0.075F * scale,
							-0.08F * scale,0.04F * scale,
							-0.04F * scale,0.0F * scale,
							-0.04F * scale,-0.005F * scale);
				}
				canvas.setTransform(markerTransform);
				break;
			}
			case T_DIGITAL: {
				switch (body.bodyType) {
				case BODY_CIRCLE: {
					canvas.translate(body.position.x * scale, body.position.y * scale);
					CircleBody circle = (CircleBody)body;
					// The digital theme uses a translucent green fill and a solid green outline,
					// brighter when hovered.
					canvas.setColor(new Color(64, 192, 64, 64));
					fillCircle(0.0F, 0.0F, circle.radius * scale);
					if (hoveredBody == body) {
						canvas.setColor(new Color(128, 255, 128));
					} else {
						canvas.setColor(new Color(64, 192, 64));
					}
					drawCircle(0.0F, 0.0F, circle.radius * scale);
					canvas.rotate(body.angle);
					drawLine(0.0F, 0.0F, circle.radius * scale, 0.0F);
					break;
				}
				case BODY_POLYGON: {
					PolygonShape poly = (PolygonShape)body;
					float[] vx = new float[poly.vertexCount];
					float[] vy = new float[poly.vertexCount];
					for (int j = 0; j < poly.vertexCount; j++) {
						vx[j] = (poly.worldVertices[j].x * scale);
						vy[j] = (poly.worldVertices[j].y * scale);
					}
					canvas.setColor(new Color(64, 192, 64, 64));
					fillPolyline(vx, vy);
					if (hoveredBody == body) {
						canvas.setColor(new Color(128, 255, 128));
					} else {
						canvas.setColor(new Color(64, 192, 64));
					}
					drawPolyline(vx, vy);
					break;
				}
				default:
					break;
				}
				canvas.setTransform(savedTransform);
				AffineTransform markerTransform = canvas.getTransform();
				canvas.translate(body.position.x * scale, body.position.y * scale);
				if(body.isStatic){
					canvas.setColor(new Color(64, 192, 64));
					drawPolygon(
							-0.08F * scale,-0.045F * scale,
							-0.045F *scale,-0.08F * scale,
							-0.005F *scale,-0.04F * scale,
							0.0F * scale,-0.04F * scale,
							0.04F *scale,-0.08F * scale,
							0.075F * scale,-0.045F * scale,
							0.035F * scale,-0.005F * scale,
							0.035F * scale,0.0F * scale,
							0.075F *scale,0.04F * scale,
							0.04F *scale,0.075F * scale,
							0.0F * scale,0.035F * scale,
							-0.005F * scale,0.035F * scale,
							-0.045F * scale,0.075F * scale,
							-0.08F * scale,0.04F * scale,
							-0.04F * scale,0.0F * scale,
							-0.04F * scale,-0.005F * scale);
				}
				canvas.setTransform(markerTransform);
				break;
			}
			default:
				break;
			}
			// Each joint is drawn once, from whichever of its bodies has the higher layer, so it
			// appears above both. For a pin to a body outside the world, the body inside the world
			// draws it.
			for (Joint joint : body.fixtures){
				if (body == joint.bodyA) {
					if (body.layer > joint.bodyB.layer) {
						drawJoint(joint);
					}
				} else if ((body == joint.bodyB)
						&& (body.layer > joint.bodyA.layer)) {
					drawJoint(joint);
				}
			}
		}
		// Drag springs are in no body's fixtures, so they are drawn here, above all bodies.
		for (Joint joint : joints) {
			if (joint.jointType == JointType.JOINT_DRAG) {
				drawJoint(joint);
			}
		}
		canvas.setTransform(origTransform);
	}

	/**
	 * The marker sits at the midpoint of the joint's two world anchors with radius 0.04, matching
	 * the ERASE pick radius.
	 */
	private void drawJoint(Joint joint) {
		// The colourful and simple themes share one joint look. Each joint gets a black line
		// between its two world anchors and then a filled marker: pinkish for motors, grey for
		// free hinges, blue for fixate joints, each lighter when hovered.
		switch (theme) {
		case T_COLORFUL:
		case T_SIMPLE:
			switch (joint.jointType) {
			case JOINT_REVOLUTE: {
				RevoluteJoint hinge = (RevoluteJoint)joint;
				canvas.setColor(new Color(0, 0, 0));
				drawLine(hinge.worldAnchorA.x * scale, hinge.worldAnchorA.y * scale, hinge.worldAnchorB.x * scale, hinge.worldAnchorB.y * scale);
				if(hinge.enableMotor){
					if(hoveredJoint == joint){
						canvas.setColor(new Color(255, 192, 192));
					}else{
						canvas.setColor(new Color(255, 128, 128));
					}
				}else{
					if(hoveredJoint == joint){
						canvas.setColor(new Color(255, 255, 255));
					}else{
						canvas.setColor(new Color(192, 192, 192));
					}
				}
				fillCircle((hinge.worldAnchorA.x + hinge.worldAnchorB.x) * 0.5F * scale,
						(hinge.worldAnchorA.y + hinge.worldAnchorB.y) * 0.5F * scale, 0.04F * scale);
				canvas.setColor(new Color(0, 0, 0));
				drawCircle((hinge.worldAnchorA.x + hinge.worldAnchorB.x) * 0.5F * scale,
						(hinge.worldAnchorA.y + hinge.worldAnchorB.y) * 0.5F * scale, 0.04F * scale);
				break;
			}
			case JOINT_FIXATE: {
				HingeJoint hinge2 = (HingeJoint)joint;
				canvas.setColor(new Color(0, 0, 0));
				drawLine(hinge2.worldAnchorA.x * scale, hinge2.worldAnchorA.y * scale, hinge2.worldAnchorB.x * scale, hinge2.worldAnchorB.y * scale);
				if(hoveredJoint == joint){
					canvas.setColor(new Color(192, 192, 255));
				}else{
					canvas.setColor(new Color(128, 128, 255));
				}
				fillCircle((hinge2.worldAnchorA.x + hinge2.worldAnchorB.x) * 0.5F * scale,
						(hinge2.worldAnchorA.y + hinge2.worldAnchorB.y) * 0.5F * scale, 0.04F * scale);
				canvas.setColor(new Color(0, 0, 0));
				drawCircle((hinge2.worldAnchorA.x + hinge2.worldAnchorB.x) * 0.5F * scale,
						(hinge2.worldAnchorA.y + hinge2.worldAnchorB.y) * 0.5F * scale, 0.04F * scale);
				break;
			}
			case JOINT_DRAG: {
				MouseJoint mouse = (MouseJoint)joint;
				canvas.setColor(new Color(255, 64, 64));
				drawLine(mouse.worldAnchorA.x * scale, mouse.worldAnchorA.y * scale, mouse.worldAnchorB.x * scale, mouse.worldAnchorB.y * scale);
				// The ends of a drag spring are 3 px dots at any zoom.
				fillCircle(mouse.worldAnchorA.x * scale, mouse.worldAnchorA.y * scale, 3.0F);
				fillCircle(mouse.worldAnchorB.x * scale, mouse.worldAnchorB.y * scale, 3.0F);
				break;
			}
			default:
				break;
			}
			break;
		// The digital theme marks fixate joints and motors with 0.08-unit squares centred on the
		// anchors' midpoint, and free hinges with a circle.
		case T_DIGITAL:
			switch (joint.jointType) {
			case JOINT_FIXATE: {
				HingeJoint hinge2 = (HingeJoint)joint;
				canvas.setColor(new Color(64, 192, 64));
				drawLine(hinge2.worldAnchorA.x * scale, hinge2.worldAnchorA.y * scale, hinge2.worldAnchorB.x * scale,
						hinge2.worldAnchorB.y * scale);
				if (hoveredJoint == joint) {
					canvas.setColor(new Color(128, 255, 128));
				} else {
					canvas.setColor(new Color(64, 192, 64));
				}
				fillRect((hinge2.worldAnchorA.x + hinge2.worldAnchorB.x) * 0.5F
						* scale, (hinge2.worldAnchorA.y + hinge2.worldAnchorB.y) * 0.5F
						* scale, 0.08F * scale, 0.08F * scale);
				break;
			}
			case JOINT_DRAG: {
				MouseJoint mouse = (MouseJoint)joint;
				canvas.setColor(new Color(64, 192, 64));
				drawLine(mouse.worldAnchorA.x * scale, mouse.worldAnchorA.y * scale, mouse.worldAnchorB.x * scale, mouse.worldAnchorB.y * scale);
				fillRect(mouse.worldAnchorA.x * scale, mouse.worldAnchorA.y * scale, 6.0F, 6.0F);
				fillRect(mouse.worldAnchorB.x * scale, mouse.worldAnchorB.y * scale, 6.0F, 6.0F);
				break;
			}
			case JOINT_REVOLUTE: {
				RevoluteJoint hinge = (RevoluteJoint)joint;
				canvas.setColor(new Color(64, 192, 64));
				drawLine(hinge.worldAnchorA.x * scale, hinge.worldAnchorA.y * scale, hinge.worldAnchorB.x * scale,
						hinge.worldAnchorB.y * scale);
				if (hoveredJoint == joint) {
					canvas.setColor(new Color(128, 255, 128));
				} else {
					canvas.setColor(new Color(64, 192, 64));
				}
				if (hinge.enableMotor) {
					drawRect((hinge.worldAnchorA.x + hinge.worldAnchorB.x) * 0.5F
							* scale, (hinge.worldAnchorA.y + hinge.worldAnchorB.y) * 0.5F
							* scale, 0.08F * scale, 0.08F * scale);
				} else {
					drawCircle((hinge.worldAnchorA.x + hinge.worldAnchorB.x) * 0.5F
							* scale, (hinge.worldAnchorA.y + hinge.worldAnchorB.y) * 0.5F
							* scale, 0.04F * scale);
				}
				break;
			}
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the UI over the scene in order: chase frame and trash box, toolbar strip and hover
	 * highlight, a red outline on the current tool's button, and the hovered option's label. Then
	 * come the option column backgrounds and icons, the toolbar icons, and a small copy of the
	 * current tool's icon under the toolbar's left end.
	 */
	private void drawToolbar() {
		canvas.setRenderingHints(plainHints);
		// While chasing, a 4 px orange frame surrounds the scene area below the toolbar, and the
		// trash box sits at its top right, red while hovered.
		if (chaseCamera.target != null) {
			canvas.setColor(new Color(255, 128, 64));
			canvas.fillRect(0, 32, 4, 384);
			canvas.fillRect(508, 32, 4, 384);
			canvas.fillRect(0, 32, 512, 4);
			canvas.fillRect(0, 380, 512, 4);
			if (trashState == 0) {
				canvas.setColor(new Color(255, 32, 32));
			}
			canvas.fillRect(482, 32, 30, 20);
			Stroke origStroke = canvas.getStroke();
			canvas.setStroke(new BasicStroke(1.5F));
			AffineTransform transform = canvas.getTransform();
			canvas.setRenderingHints(antiAlias ? smoothHints : plainHints);
			// Centre of the 30 by 20 box.
			canvas.translate(482 + 15, 32 + 10);
			canvas.setColor(new Color(255, 32, 32));
			fillPolygon(-8.0F, -4.5F,
					-4.5F, -8.0F,
					-0.5F, -4.0F,
					0.0F, -4.0F,
					4.0F, -8.0F,
					7.5F, -4.5F,
					3.5F, -0.5F,
					3.5F, 0.0F,
					7.5F, 4.0F,
					4.0F, 7.5F,
					0.0F, 3.5F,
					-0.5F, 3.5F,
					-4.5F, 7.5F,
					-8.0F, 4.0F,
					-4.0F, 0.0F,
					-4.0F, -0.5F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(-8.0F, -4.5F,
					-4.5F, -8.0F,
					-0.5F, -4.0F,
					0.0F, -4.0F,
					4.0F, -8.0F,
					7.5F, -4.5F,
					3.5F, -0.5F,
					3.5F, 0.0F,
					7.5F, 4.0F,
					4.0F, 7.5F,
					0.0F, 3.5F,
					-0.5F, 3.5F,
					-4.5F, 7.5F,
					-8.0F, 4.0F,
					-4.0F, 0.0F,
					-4.0F, -0.5F);
			canvas.setTransform(transform);
			canvas.setStroke(origStroke);
			canvas.setRenderingHints(plainHints);
		}
		canvas.setColor(new Color(104, 104, 104));
		canvas.fillRect(0, 0, 512, 32);
		canvas.setColor(new Color(128, 128, 128));
		if (hoveredTool != -1) {
			canvas.fillRect(hoveredTool << 5, 0, 32, 32);
		}
		for (int i = 0; i < toolbarItems.length; i++) {
			if ((currentTool == toolbarItems[i])
					&& (currentTool != Tool.NULL)) {
				canvas.setColor(new Color(255, 64, 64));
				canvas.drawRect(i << 5, 0, 31, 31);
			}
		}
		// The hovered option's label is drawn in white on black to the right of its row.
		textRenderer.recolor(new Color(255, 255, 255), new Color(0, 0, 0));
		if (selectedGroup != -1) {
			for (int i = 0; i < toolOptions[selectedGroup].length; i++) {
				if (hoveredOption == i) {
					Tool tool = toolOptions[selectedGroup][i];
					// x is 34 px past the column's left edge, just beyond its 32 px width. y is
					// the row's vertical middle, 32i + 32 + 16.
					float textX = (selectedGroup << 5) + 66;
					float textY = (i << 5) + 48;
					switch (tool) {
					case BOX:
						textRenderer.drawStringAbove("Box", textX, textY, canvas);
						// The underscore is drawn 4 px lower and padded with spaces so it sits
						// under the letter that is the tool's keyboard shortcut in step. Two
						// spaces reach the x of Fixate hinge and the t of Motor hinge.
						textRenderer.drawStringAbove("_", textX, textY + 4.0F, canvas);
						break;
					case CIRCLE:
						textRenderer.drawStringAbove("Circle", textX, textY, canvas);
						textRenderer.drawStringAbove("_", textX, textY + 4.0F, canvas);
						break;
					case POLYGON:
						textRenderer.drawStringAbove("Polygon", textX, textY, canvas);
						textRenderer.drawStringAbove("_", textX, textY + 4.0F, canvas);
						break;
					case FIXATEHINGE:
						textRenderer.drawStringAbove("Fixate hinge", textX, textY, canvas);
						textRenderer.drawStringAbove("  _", textX, textY + 4.0F, canvas);
						break;
					case HINGE:
						textRenderer.drawStringAbove("Hinge", textX, textY, canvas);
						textRenderer.drawStringAbove("_", textX, textY + 4.0F, canvas);
						break;
					case MOTOR:
						textRenderer.drawStringAbove("Motor hinge", textX, textY, canvas);
						textRenderer.drawStringAbove("  _", textX, textY + 4.0F, canvas);
						break;
					case DRAG:
						textRenderer.drawStringAbove("Drag", textX, textY, canvas);
						textRenderer.drawStringAbove("_", textX, textY + 4.0F, canvas);
						break;
					case MOVE:
						textRenderer.drawStringAbove("Move", textX, textY, canvas);
						textRenderer.drawStringAbove("_", textX, textY + 4.0F, canvas);
						break;
					case ROTATE:
						textRenderer.drawStringAbove("Rotate", textX, textY, canvas);
						textRenderer.drawStringAbove("_", textX, textY + 4.0F, canvas);
						break;
					case FIXATE:
						textRenderer.drawStringAbove("Fixate", textX, textY, canvas);
						textRenderer.drawStringAbove("_", textX, textY + 4.0F, canvas);
						break;
					case ERASE:
						textRenderer.drawStringAbove("Erase", textX, textY, canvas);
						textRenderer.drawStringAbove("_", textX, textY + 4.0F, canvas);
						break;
					case CHASE:
						textRenderer.drawStringAbove("Chase", textX, textY, canvas);
						textRenderer.drawStringAbove("  _", textX, textY + 4.0F, canvas);
						break;
					case CLONE:
						textRenderer.drawStringAbove("Clone", textX, textY, canvas);
						textRenderer.drawStringAbove(" _", textX, textY + 4.0F, canvas);
						break;
					case GRAVITY:
						textRenderer.drawStringAbove("Gravity On/Off", textX, textY, canvas);
						break;
					case T_COLORFUL:
						textRenderer.drawStringAbove("Colorful theme", textX, textY, canvas);
						break;
					case T_SIMPLE:
						textRenderer.drawStringAbove("Simple theme", textX, textY, canvas);
						break;
					case T_DIGITAL:
						textRenderer.drawStringAbove("Digital theme", textX, textY, canvas);
						break;
					case DATA:
						if(dataEnabled){
							textRenderer.drawStringAbove("Get/Set data", textX, textY, canvas);
						}else{
							textRenderer.drawStringAbove("Can't use", textX, textY, canvas);
						}
						break;
					case QUALITY:
						textRenderer.drawStringAbove("Quality Low/High", textX, textY, canvas);
						break;
					case SAVE:
						textRenderer.drawStringAbove("Quick save", textX, textY, canvas);
						break;
					case LOAD:
						textRenderer.drawStringAbove("Quick load", textX, textY, canvas);
						break;
					default:
						break;
					}
				}
			}
		}
		AffineTransform transform = canvas.getTransform();
		canvas.translate(0, 32);
		// The column is scaled vertically from y 32 by 1 - zoomAnimation, so it unrolls downward.
		// A value of 1.0 is drawn as 0.9999 so the scale factor is never 0.
		canvas.scale(1.0, 1.0F - (zoomAnimation == 1.0F ? 0.9999F : zoomAnimation));
		if (selectedGroup != -1) {
			for(int i = 0; i < toolOptions[selectedGroup].length; i++) {
				if (hoveredOption == i) {
					canvas.setColor(new Color(128, 128, 128, 192));
					canvas.fillRect(32 + (selectedGroup << 5), i << 5, 32, 32);
				} else {
					canvas.setColor(new Color(104, 104, 104, 192));
					canvas.fillRect(32 + (selectedGroup << 5), i << 5, 32, 32);
				}
				if ((currentTool == toolOptions[selectedGroup][i]) && (currentTool != Tool.NULL)) {
					canvas.setColor(new Color(255, 64, 64));
					canvas.drawRect(32 + (selectedGroup << 5), i << 5, 31, 31);
				}
			}
		}
		canvas.setTransform(transform);
		Stroke origStroke = canvas.getStroke();
		canvas.setStroke(new BasicStroke(2.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
		canvas.setRenderingHints(antiAlias ? smoothHints : plainHints);
		transform = canvas.getTransform();
		canvas.translate(0, 32);
		canvas.scale(1.0, 1.0F - (zoomAnimation == 1.0F ? 0.9999F : zoomAnimation));
		if (selectedGroup != -1){
			// Option icons are drawn one 32 px cell at a time down the column.
			canvas.translate(32 + (selectedGroup << 5), 0);
			for(int i = 0; i < toolOptions[selectedGroup].length; i++) {
				drawToolIcon(toolOptions[selectedGroup][i]);
				canvas.translate(0, 32);
			}
		}
		canvas.setTransform(transform);
		transform = canvas.getTransform();
		// Toolbar icons, one per 32 px column.
		for (int i = 0; i < toolbarItems.length; i++) {
			drawToolIcon(toolbarItems[i]);
			canvas.translate(32, 0);
		}
		canvas.setTransform(transform);
		transform = canvas.getTransform();
		// SELECT draws the current tool's icon, here at 80% size just below the toolbar's left
		// end.
		canvas.translate(4, 36);
		canvas.scale(0.8f, 0.8f);
		drawToolIcon(Tool.SELECT);
		canvas.setTransform(transform);
		canvas.setStroke(origStroke);
	}
	
	/**
	 * Draws one icon in a 32 by 32 cell whose top-left corner is the current origin. The rect
	 * helpers take centres, so fillRect(16, 16, 20, 20) covers 6..26. Cases may translate, rotate
	 * or change the stroke freely, since both the transform and the stroke are restored at the
	 * end.
	 */
	private void drawToolIcon(Tool tool){
		AffineTransform origTransform = canvas.getTransform();
		Stroke origStroke = canvas.getStroke();
		Stroke strongStroke = new BasicStroke(1.5F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
		switch (tool){
		case P_MAKE:
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(12.0F, 12.0F, 8.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(12.0F, 12.0F, 8.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(20.0F, 20.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(20.0F, 20.0F, 16.0F, 16.0F);
			break;
		case P_MOVE:
			canvas.setColor(new Color(255, 255, 255, 64));
			fillRect(18.0F, 20.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(0, 0, 0, 64));
			drawRect(18.0F, 20.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(255, 255, 255, 128));
			fillRect(16.0F, 16.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(0, 0, 0, 128));
			drawRect(16.0F, 16.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(14.0F, 12.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(14.0F, 12.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(255, 64, 64));
			drawLine(4.0F, 6.0F, 14.0F, 12.0F);
			fillCircle(14.0F, 12.0F, 2.0F);
			fillCircle(4.0F, 6.0F, 2.0F);
			break;
		case P_TOOL:
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(20.0F, 18.0F, 6.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(20.0F, 18.0F, 6.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(26.0F, 22.0F, 10.0F, 10.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(26.0F, 22.0F, 10.0F, 10.0F);
			// The toolbox half of the icon is drawn 6 px further left.
			canvas.translate(-6, 0);
			canvas.setColor(new Color(255, 128, 64));
			fillRect(16.0F, 16.0F, 8.0F, 26.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 16.0F, 8.0F, 26.0F);
			canvas.setColor(new Color(128, 128, 128));
			fillPolygon(7.0F, 6.0F,
					21.0F, 6.0F,
					25.0F, 12.0F,
					7.0F, 12.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(7.0F, 6.0F,
					21.0F, 6.0F,
					25.0F, 12.0F,
					7.0F, 12.0F);
			break;
		case P_THEME:
			canvas.setColor(new Color(255, 64, 0));
			fillRect(10.0F, 12.0F, 14.0F, 14.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(10.0F, 12.0F, 14.0F, 14.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(16.0F, 16.0F, 14.0F, 14.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 16.0F, 14.0F, 14.0F);
			canvas.setColor(new Color(64, 192, 64, 255));
			fillRect(22.0F, 20.0F, 14.0F, 14.0F);
			canvas.setColor(new Color(64, 255, 64));
			drawRect(22.0F, 20.0F, 14.0F, 14.0F);
			break;
		case P_OPTION:
			canvas.setColor(new Color(255, 128, 64));
			fillRect(16.0F, 16.0F, 8.0F, 26.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 16.0F, 8.0F, 26.0F);
			canvas.setColor(new Color(128, 128, 128));
			fillPolygon(4.0F, 6.0F,
					24.0F, 6.0F,
					28.0F, 14.0F,
					4.0F, 14.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(4.0F, 6.0F,
					24.0F, 6.0F,
					28.0F, 14.0F,
					4.0F, 14.0F);
			break;
		case P_RESET:
			canvas.setStroke(strongStroke);
			canvas.translate(16, 16);
			canvas.setColor(new Color(255, 32, 32));
			fillPolygon(-12.0F, -6.75F,
					-6.75F, -12.0F,
					-0.75F, -6.0F,
					0.0F, -6.0F,
					6.0F, -12.0F,
					11.25F, -6.75F,
					5.25F, -0.75F,
					5.25F, 0.0F,
					11.25F, 6.0F,
					6.0F, 11.25F,
					0.0F, 5.25F,
					-0.75F, 5.25F,
					-6.75F, 11.25F,
					-12.0F, 6.0F,
					-6.0F, 0.0F,
					-6.0F, -0.75F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(-12.0F, -6.75F,
					-6.75F, -12.0F,
					-0.75F, -6.0F,
					0.0F, -6.0F,
					6.0F, -12.0F,
					11.25F, -6.75F,
					5.25F, -0.75F,
					5.25F, 0.0F,
					11.25F, 6.0F,
					6.0F, 11.25F,
					0.0F, 5.25F,
					-0.75F, 5.25F,
					-6.75F, 11.25F,
					-12.0F, 6.0F,
					-6.0F, 0.0F,
					-6.0F, -0.75F);
			break;
		case BOX:
			canvas.setColor(new Color(255, 255, 255));
			fillRect(16.0F, 16.0F, 20.0F, 20.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 16.0F, 20.0F, 20.0F);
			break;
		case CIRCLE:
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(16.0F, 16.0F, 10.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(16.0F, 16.0F, 10.0F);
			break;
		case POLYGON:
			canvas.setColor(new Color(255, 255, 255));
			fillPolygon(20.0F, 7.0F, 13.0F, 7.0F, 7.0F, 12.0F, 7.0F, 24.0F, 15.0F, 26.0F, 25.0F, 19.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(20.0F, 7.0F, 13.0F, 7.0F, 7.0F, 12.0F, 7.0F, 24.0F, 15.0F, 26.0F, 25.0F, 19.0F);
			break;
		case HINGE:
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(13.0F, 13.0F, 8.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(13.0F, 13.0F, 8.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(19.0F, 19.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(19.0F, 19.0F, 16.0F, 16.0F);
			canvas.setStroke(strongStroke);
			canvas.setColor(new Color(192, 192, 192));
			fillCircle(16.0F, 16.0F, 3.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(16.0F, 16.0F, 3.0F);
			break;
		case MOTOR:
			canvas.setColor(new Color(255, 255, 255, 64));
			fillRect(16.0F, 16.0F, 10.0F, 20.0F);
			canvas.setColor(new Color(0, 0, 0, 64));
			drawRect(16.0F, 16.0F, 10.0F, 20.0F);
			// Rotating about (16, 16) between copies gives a fading trail of the same rectangle.
			canvas.rotate(0.5, 16.0, 16.0);
			canvas.setColor(new Color(255, 255, 255, 128));
			fillRect(16.0F, 16.0F, 10.0F, 20.0F);
			canvas.setColor(new Color(0, 0, 0, 128));
			drawRect(16.0F, 16.0F, 10.0F, 20.0F);
			canvas.rotate(0.5, 16.0, 16.0);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(16.0F, 16.0F, 10.0F, 20.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 16.0F, 10.0F, 20.0F);
			canvas.setStroke(strongStroke);
			canvas.setColor(new Color(255, 128, 128));
			fillCircle(16.0F, 16.0F, 3.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(16.0F, 16.0F, 3.0F);
			break;
		case FIXATEHINGE:
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(13.0F, 13.0F, 8.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(13.0F, 13.0F, 8.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(19.0F, 19.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(19.0F, 19.0F, 16.0F, 16.0F);
			canvas.setStroke(strongStroke);
			canvas.setColor(new Color(128, 128, 255));
			fillCircle(16.0F, 16.0F, 3.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(16.0F, 16.0F, 3.0F);
			break;
		case DRAG:
			canvas.setColor(new Color(255, 255, 255));
			fillRect(16.0F, 20.0F, 20.0F, 15.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 20.0F, 20.0F, 15.0F);
			canvas.setColor(new Color(255, 64, 64));
			drawLine(6.0F, 6.0F, 16.0F, 20.0F);
			fillCircle(16.0F, 20.0F, 2.0F);
			fillCircle(6.0F, 6.0F, 2.0F);
			break;
		case MOVE:
			canvas.setColor(new Color(255, 255, 255, 64));
			fillRect(13.0F, 13.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(0, 0, 0, 64));
			drawRect(13.0F, 13.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(255, 255, 255, 128));
			fillRect(16.0F, 16.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(0, 0, 0, 128));
			drawRect(16.0F, 16.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(19.0F, 19.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(19.0F, 19.0F, 18.0F, 15.0F);
			break;
		case ROTATE:
			canvas.setColor(new Color(255, 255, 255, 32));
			fillRect(10.0F, 16.0F, 10.0F, 20.0F);
			canvas.setColor(new Color(0, 0, 0, 32));
			drawRect(10.0F, 16.0F, 10.0F, 20.0F);
			canvas.rotate(0.4F, 10.0, 22.0);
			canvas.setColor(new Color(255, 255, 255, 64));
			fillRect(10.0F, 16.0F, 10.0F, 20.0F);
			canvas.setColor(new Color(0, 0, 0, 64));
			drawRect(10.0F, 16.0F, 10.0F, 20.0F);
			canvas.rotate(0.4F, 10.0, 22.0);
			canvas.setColor(new Color(255, 255, 255, 128));
			fillRect(10.0F, 16.0F, 10.0F, 20.0F);
			canvas.setColor(new Color(0, 0, 0, 128));
			drawRect(10.0F, 16.0F, 10.0F, 20.0F);
			canvas.rotate(0.4F, 10.0, 22.0);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(10.0F, 16.0F, 10.0F, 20.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(10.0F, 16.0F, 10.0F, 20.0F);
			break;
		case FIXATE:
			canvas.setColor(new Color(255, 255, 255));
			fillRect(16.0F, 16.0F, 24.0F, 24.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 16.0F, 24.0F, 24.0F);
			canvas.setStroke(strongStroke);
			canvas.translate(16, 16);
			canvas.setColor(new Color(128, 128, 128));
			fillPolygon(-8.0F, -4.5F,
					-4.5F, -8.0F,
					-0.5F, -4.0F,
					0.0F, -4.0F,
					4.0F, -8.0F,
					7.5F, -4.5F,
					3.5F, -0.5F,
					3.5F, 0.0F,
					7.5F, 4.0F,
					4.0F, 7.5F,
					0.0F, 3.5F,
					-0.5F, 3.5F,
					-4.5F, 7.5F,
					-8.0F, 4.0F,
					-4.0F, 0.0F,
					-4.0F, -0.5F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(-8.0F, -4.5F,
					-4.5F, -8.0F,
					-0.5F, -4.0F,
					0.0F, -4.0F,
					4.0F, -8.0F,
					7.5F, -4.5F,
					3.5F, -0.5F,
					3.5F, 0.0F,
					7.5F, 4.0F,
					4.0F, 7.5F,
					0.0F, 3.5F,
					-0.5F, 3.5F,
					-4.5F, 7.5F,
					-8.0F, 4.0F,
					-4.0F, 0.0F,
					-4.0F, -0.5F);
			break;
		case ERASE:
			canvas.setColor(new Color(255, 255, 255));
			fillRect(16.0F, 16.0F, 24.0F, 18.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 16.0F, 24.0F, 18.0F);
			canvas.setStroke(strongStroke);
			canvas.translate(24, 12);
			canvas.setColor(new Color(255, 32, 32));
			fillPolygon(-8.0F, -4.5F,
					-4.5F, -8.0F,
					-0.5F, -4.0F,
					0.0F, -4.0F,
					4.0F, -8.0F,
					7.5F, -4.5F,
					3.5F, -0.5F,
					3.5F, 0.0F,
					7.5F, 4.0F,
					4.0F, 7.5F,
					0.0F, 3.5F,
					-0.5F, 3.5F,
					-4.5F, 7.5F,
					-8.0F, 4.0F,
					-4.0F, 0.0F,
					-4.0F, -0.5F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(-8.0F, -4.5F,
					-4.5F, -8.0F,
					-0.5F, -4.0F,
					0.0F, -4.0F,
					4.0F, -8.0F,
					7.5F, -4.5F,
					3.5F, -0.5F,
					3.5F, 0.0F,
					7.5F, 4.0F,
					4.0F, 7.5F,
					0.0F, 3.5F,
					-0.5F, 3.5F,
					-4.5F, 7.5F,
					-8.0F, 4.0F,
					-4.0F, 0.0F,
					-4.0F, -0.5F);
			break;
		case CLONE:
			canvas.setColor(new Color(255, 255, 255));
			fillRect(13.0F, 13.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(13.0F, 13.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(19.0F, 19.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(19.0F, 19.0F, 18.0F, 15.0F);
			break;
		case CHASE:
			canvas.setColor(new Color(0, 0, 0));
			drawMarker(16.0F, 16.0F, 12.0F, 12.0F);
			drawLine(16.0F, 4.0F, 16.0F, 28.0F);
			drawLine(4.0F, 16.0F, 28.0F, 16.0F);
			break;
		case GRAVITY:
			canvas.setColor(new Color(255, 255, 255, 64));
			fillRect(16.0F, 13.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(0, 0, 0, 64));
			drawRect(16.0F, 13.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(255, 255, 255, 128));
			fillRect(16.0F, 16.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(0, 0, 0, 128));
			drawRect(16.0F, 16.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillRect(16.0F, 19.0F, 18.0F, 15.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 19.0F, 18.0F, 15.0F);
			if(!gravityEnabled){
				canvas.setStroke(strongStroke);
				canvas.translate(16, 16);
				canvas.setColor(new Color(255, 32, 32));
				fillPolygon(-8.0F, -4.5F,
						-4.5F, -8.0F,
						-0.5F, -4.0F,
						0.0F, -4.0F,
						4.0F, -8.0F,
						7.5F, -4.5F,
						3.5F, -0.5F,
						3.5F, 0.0F,
						7.5F, 4.0F,
						4.0F, 7.5F,
						0.0F, 3.5F,
						-0.5F, 3.5F,
						-4.5F, 7.5F,
						-8.0F, 4.0F,
						-4.0F, 0.0F,
						-4.0F, -0.5F);
				canvas.setColor(new Color(0, 0, 0));
				drawPolygon(-8.0F, -4.5F,
						-4.5F, -8.0F,
						-0.5F, -4.0F,
						0.0F, -4.0F,
						4.0F, -8.0F,
						7.5F, -4.5F,
						3.5F, -0.5F,
						3.5F, 0.0F,
						7.5F, 4.0F,
						4.0F, 7.5F,
						0.0F, 3.5F,
						-0.5F, 3.5F,
						-4.5F, 7.5F,
						-8.0F, 4.0F,
						-4.0F, 0.0F,
						-4.0F, -0.5F);
			}
			break;
		case T_COLORFUL:
			canvas.setColor(new Color(255, 64, 0));
			fillCircle(12.0F, 12.0F, 8.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(12.0F, 12.0F, 8.0F);
			canvas.setColor(new Color(128, 0, 255));
			fillRect(20.0F, 20.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(20.0F, 20.0F, 16.0F, 16.0F);
			break;
		case T_SIMPLE:
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(12.0F, 12.0F, 8.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(12.0F, 12.0F, 8.0F);
			canvas.setColor(new Color(208, 208, 208));
			fillRect(20.0F, 20.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(20.0F, 20.0F, 16.0F, 16.0F);
			break;
		case T_DIGITAL:
			canvas.setColor(new Color(64, 192, 64, 64));
			fillCircle(12.0F, 12.0F, 8.0F);
			canvas.setColor(new Color(64, 255, 64));
			drawCircle(12.0F, 12.0F, 8.0F);
			canvas.setColor(new Color(64, 192, 64, 64));
			fillRect(20.0F, 20.0F, 16.0F, 16.0F);
			canvas.setColor(new Color(64, 255, 64));
			drawRect(20.0F, 20.0F, 16.0F, 16.0F);
			break;
		case QUALITY:
			canvas.setColor(new Color(155, 190, 255));
			fillRect(16.0F, 16.0F, 24.0F, 24.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawRect(16.0F, 16.0F, 24.0F, 24.0F);
			canvas.setColor(new Color(255, 255, 255, 64));
			fillCircle(14.0F, 14.0F, 6.0F);
			canvas.setColor(new Color(0, 0, 0, 64));
			drawCircle(14.0F, 14.0F, 6.0F);
			canvas.setColor(new Color(255, 255, 255, 128));
			fillCircle(16.0F, 16.0F, 6.0F);
			canvas.setColor(new Color(0, 0, 0, 128));
			drawCircle(16.0F, 16.0F, 6.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(18.0F, 18.0F, 6.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(18.0F, 18.0F, 6.0F);
			break;
		case SAVE:
			canvas.setColor(new Color(0, 0, 0));
			drawLine(4.0F, 24.0F, 28.0F, 24.0F);
			canvas.setStroke(strongStroke);
			canvas.setColor(new Color(255, 32, 32));
			fillPolygon(14.0F, 6.0F,
					14.0F, 18.0F,
					10.0F, 18.0F,
					16.0F, 24.0F,
					22.0F, 18.0F,
					18.0F, 18.0F,
					18.0F, 6.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(14.0F, 6.0F,
					14.0F, 18.0F,
					10.0F, 18.0F,
					16.0F, 24.0F,
					22.0F, 18.0F,
					18.0F, 18.0F,
					18.0F, 6.0F);
			break;
		case LOAD:
			canvas.setColor(new Color(0, 0, 0));
			drawLine(4.0F, 24.0F, 28.0F, 24.0F);
			canvas.setStroke(strongStroke);
			canvas.setColor(new Color(32, 204, 32));
			fillPolygon(14.0F, 24.0F,
					14.0F, 12.0F,
					10.0F, 12.0F,
					16.0F, 6.0F,
					22.0F, 12.0F,
					18.0F, 12.0F,
					18.0F, 24.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(14.0F, 24.0F,
					14.0F, 12.0F,
					10.0F, 12.0F,
					16.0F, 6.0F,
					22.0F, 12.0F,
					18.0F, 12.0F,
					18.0F, 24.0F);
			break;
		case DATA:
			canvas.setColor(new Color(255, 255, 255));
			fillPolygon(8.0F, 26.0F,
					8.0F, 6.0F,
					18.0F, 6.0F,
					24.0F, 12.0F,
					24.0F, 26.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(8.0F, 26.0F,
					8.0F, 6.0F,
					18.0F, 6.0F,
					24.0F, 12.0F,
					24.0F, 26.0F);
			drawLine(18.0F, 6.0F, 18.0F, 12.0F);
			drawLine(18.0F, 12.0F, 24.0F, 12.0F);
			if(!dataEnabled){
				canvas.setStroke(strongStroke);
				canvas.translate(16, 16);
				canvas.setColor(new Color(255, 32, 32));
				fillPolygon(-8.0F, -4.5F,
						-4.5F, -8.0F,
						-0.5F, -4.0F,
						0.0F, -4.0F,
						4.0F, -8.0F,
						7.5F, -4.5F,
						3.5F, -0.5F,
						3.5F, 0.0F,
						7.5F, 4.0F,
						4.0F, 7.5F,
						0.0F, 3.5F,
						-0.5F, 3.5F,
						-4.5F, 7.5F,
						-8.0F, 4.0F,
						-4.0F, 0.0F,
						-4.0F, -0.5F);
				canvas.setColor(new Color(0, 0, 0));
				drawPolygon(-8.0F, -4.5F,
						-4.5F, -8.0F,
						-0.5F, -4.0F,
						0.0F, -4.0F,
						4.0F, -8.0F,
						7.5F, -4.5F,
						3.5F, -0.5F,
						3.5F, 0.0F,
						7.5F, 4.0F,
						4.0F, 7.5F,
						0.0F, 3.5F,
						-0.5F, 3.5F,
						-4.5F, 7.5F,
						-8.0F, 4.0F,
						-4.0F, 0.0F,
						-4.0F, -0.5F);
			}
			break;
		case RESET:
			canvas.setStroke(strongStroke);
			canvas.translate(16, 16);
			canvas.setColor(new Color(255, 32, 32));
			fillPolygon(-12.0F, -6.75F,
					-6.75F, -12.0F,
					-0.75F, -6.0F,
					0.0F, -6.0F,
					6.0F, -12.0F,
					11.25F, -6.75F,
					5.25F, -0.75F,
					5.25F, 0.0F,
					11.25F, 6.0F,
					6.0F, 11.25F,
					0.0F, 5.25F,
					-0.75F, 5.25F,
					-6.75F, 11.25F,
					-12.0F, 6.0F,
					-6.0F, 0.0F,
					-6.0F, -0.75F);
			canvas.setColor(new Color(0, 0, 0));
			drawPolygon(-12.0F, -6.75F,
					-6.75F, -12.0F,
					-0.75F, -6.0F,
					0.0F, -6.0F,
					6.0F, -12.0F,
					11.25F, -6.75F,
					5.25F, -0.75F,
					5.25F, 0.0F,
					11.25F, 6.0F,
					6.0F, 11.25F,
					0.0F, 5.25F,
					-0.75F, 5.25F,
					-6.75F, 11.25F,
					-12.0F, 6.0F,
					-6.0F, 0.0F,
					-6.0F, -0.75F);
			break;
		case TIME:
			// The TIME button shows pause bars while running and a play triangle while paused.
			if(running){
				canvas.setColor(new Color(255, 32, 32));
				fillRect(16.0F, 10.0F, 22.0F, 6.0F);
				fillRect(16.0F, 22.0F, 22.0F, 6.0F);
			}else{
				canvas.setColor(new Color(32, 192, 32));
				fillPolygon(6.0F, 6.0F,
						26.0F, 16.0F,
						6.0F, 26.0F);
			}
			break;
		// currentTool is never SELECT: the toolbar branch refuses it, and no option list or key
		// sets it. So this recursion goes only one level deep, and NULL draws nothing.
		case SELECT:
			drawToolIcon(currentTool);
			break;
		case ZOOMIN:
			// Magnifier shared by the three zoom icons. The handle and lens are drawn rotated
			// about the cell centre, and the sign is drawn after rotating back.
			canvas.rotate(-0.8f, 16, 16);
			canvas.setColor(new Color(0, 0, 0));
			fillRect(16.0F, 18.0F, 4.0F, 24.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(16.0F, 12.0F, 9.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(16.0F, 12.0F, 9.0F);
			canvas.rotate(0.8f, 16, 16);
			fillRect(13.0F, 13.0F, 13.0F, 3.0F);
			fillRect(13.0F, 13.0F, 3.0F, 13.0F);
			break;
		case ZOOMOUT:
			canvas.rotate(-0.8f, 16, 16);
			canvas.setColor(new Color(0, 0, 0));
			fillRect(16.0F, 18.0F, 4.0F, 24.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(16.0F, 12.0F, 9.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(16.0F, 12.0F, 9.0F);
			canvas.rotate(0.8f, 16, 16);
			fillRect(13.0F, 13.0F, 13.0F, 3.0F);
			break;
		case ZOOMDEFAULT:
			canvas.rotate(-0.8f, 16, 16);
			canvas.setColor(new Color(0, 0, 0));
			fillRect(16.0F, 18.0F, 4.0F, 24.0F);
			canvas.setColor(new Color(255, 255, 255));
			fillCircle(16.0F, 12.0F, 9.0F);
			canvas.setColor(new Color(0, 0, 0));
			drawCircle(16.0F, 12.0F, 9.0F);
			canvas.rotate(0.8f, 16, 16);
			fillRect(13.0F, 13.0F, 7.0F, 7.0F);
			break;
		default:
			break;
		}
		canvas.setTransform(origTransform);
		canvas.setStroke(origStroke);
	}

	/**
	 * Line from (x1, y1) to (x2, y2) in the canvas's current coordinates.
	 */
	private void drawLine(float x1, float y1, float x2, float y2){
		lineShape.setLine(x1, y1, x2, y2);
		canvas.draw(lineShape);
	}

	/**
	 * Outlines a circle centred on (x, y) by translating there and framing the ellipse about the
	 * origin. The transform is restored afterwards.
	 */
	private void drawCircle(float x, float y, float radius){
		AffineTransform transform = canvas.getTransform();
		canvas.translate(x, y);
		circleShape.setFrame(-radius, -radius, radius * 2, radius * 2);
		canvas.draw(circleShape);
		canvas.setTransform(transform);
	}

	/**
	 * Filled version of drawCircle, also restoring the transform.
	 */
	private void fillCircle(float x, float y, float radius){
		AffineTransform transform = canvas.getTransform();
		canvas.translate(x, y);
		circleShape.setFrame(-radius, -radius, radius * 2, radius * 2);
		canvas.fill(circleShape);
		canvas.setTransform(transform);
	}

	// always outlines the circle of radius 12 centred in a 32px icon cell
	private void drawMarker(float x, float y, float width, float height){
		AffineTransform transform = canvas.getTransform();
		canvas.translate(16.0, 16.0);
		circleShape.setFrame(-12.0, -12.0, 24.0, 24.0);
		canvas.draw(circleShape);
		canvas.setTransform(transform);
	}

	/**
	 * Unlike Graphics.drawRect, (x, y) is the centre, so drawRect(20, 20, 16, 16) spans 12..28.
	 */
	private void drawRect(float x, float y, float width, float height){
		rectShape.setFrame(x-width/2,y-height/2,width,height);
		canvas.draw(rectShape);
	}

	/**
	 * Filled, and centred like drawRect.
	 */
	private void fillRect(float x, float y, float width, float height){
		rectShape.setFrame(x-width/2,y-height/2,width,height);
		canvas.fill(rectShape);
	}

	/**
	 * Vertices come as flat x, y pairs. The path starts at the first pair, draws lines to every
	 * pair including the first, then closes, so at least one pair is required.
	 */
	private void drawPolygon(float... vertices){
		pathShape.reset();
		pathShape.moveTo(vertices[0], vertices[1]);
		for (int i = 0; i < vertices.length; i += 2){
			pathShape.lineTo(vertices[i], vertices[(i + 1)]);
		}
		pathShape.closePath();
		canvas.draw(pathShape);
	}

	/**
	 * Same path as drawPolygon, filled.
	 */
	private void fillPolygon(float... vertices){
		pathShape.reset();
		pathShape.moveTo(vertices[0], vertices[1]);
		for (int i = 0; i < vertices.length; i += 2){
			pathShape.lineTo(vertices[i], vertices[(i + 1)]);
		}
		pathShape.closePath();
		canvas.fill(pathShape);
	}

	/**
	 * Closed outline through the parallel x and y arrays, which must have the same length and not
	 * be empty.
	 */
	private void drawPolyline(float[] vx, float[] vy){
		pathShape.reset();
		pathShape.moveTo(vx[0], vy[0]);
		for (int i = 0; i < vx.length; i++){
			pathShape.lineTo(vx[i], vy[i]);
		}
		pathShape.closePath();
		canvas.draw(pathShape);
	}

	/**
	 * Like drawPolyline but left open, for the polygon stroke still being drawn.
	 */
	private void drawOpenPolyline(float[] vx, float[] vy){
		pathShape.reset();
		pathShape.moveTo(vx[0], vy[0]);
		for (int i = 0; i < vx.length; i++){
			pathShape.lineTo(vx[i], vy[i]);
		}
		canvas.draw(pathShape);
	}

	/**
	 * Fills the closed path through the arrays.
	 */
	private void fillPolyline(float[] vx, float[] vy){
		pathShape.reset();
		pathShape.moveTo(vx[0], vy[0]);
		for (int i = 0; i < vx.length; i++){
			pathShape.lineTo(vx[i], vy[i]);
		}
		pathShape.closePath();
		canvas.fill(pathShape);
	}

	/**
	 * Runs step at a 20 ms pace, about 50 steps a second. The sleep is what remains of 20 ms after
	 * the step, less the previous frame's oversleep. Example: a 5 ms step with nothing carried
	 * over sleeps 15 ms; oversleeping by 1 ms carries 1 ms, so the next sleep is 1 ms shorter.
	 * When under 2 ms would remain, it sleeps 2 ms and drops the carry-over.
	 */
	@Override
	public void run() {
		long prev = System.nanoTime();
		long excess = 0;
		// Ends once destroy has let go of this thread.
		while (gameThread == Thread.currentThread())
		{
			step();
			long now;
			long sleep;
			if ((sleep = 20000000 - ((now = System.nanoTime()) - prev) - excess) < 2000000)
			{
				try
				{
					Thread.sleep(2);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				excess = 0;
				// prev restarts after the sleep, so the next frame's elapsed time counts from
				// here.
				prev = System.nanoTime();
			}
			else
			{
				try
				{
					Thread.sleep(sleep / 1000000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// excess is the actual sleep minus the requested sleep, and is carried into the
				// next frame.
				excess = (prev = System.nanoTime()) - now - sleep;
			}
		}
	}

	@Override
	public void destroy() {
		gameThread = null;
	}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		// Only flags are set here; step latches them once per frame.
		switch (e.getButton()){
		case MouseEvent.BUTTON1: leftButton = true;
			break;
		case MouseEvent.BUTTON3: rightButton = true;
			break;
		case MouseEvent.BUTTON2: middleButton = true;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		switch (e.getButton()){
		// Clears the flag for the released button; step sees the release when leftDown turns
		// false.
		case MouseEvent.BUTTON1: leftButton = false;
			break;
		case MouseEvent.BUTTON3: rightButton = false;
			break;
		case MouseEvent.BUTTON2: middleButton = false;
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Drag and move events both just store the pointer; step copies it once per frame.
		pointerX = e.getX();
		pointerY = e.getY();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		pointerX = e.getX();
		pointerY = e.getY();
	}

	@Override
	public void keyPressed(KeyEvent e) {
	    // The typed character is lowercased, so B and b share a slot, while shifted symbols such
	    // as + keep their own slot. Keys whose character is not in KEYS are ignored.
	    int index;
		if ((index = KEYS.indexOf(String.valueOf(e.getKeyChar()).toLowerCase(Locale.ENGLISH))) != -1) {
			keyPending[index] = true;
		}
		// Shift is tracked by key code, since it types no character.
		if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
			shiftDown = true;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		int c;
		// Release clears the slot found by the same lowercase mapping.
		if ((c = KEYS.indexOf(String.valueOf(e.getKeyChar()).toLowerCase(Locale.ENGLISH))) != -1)
		{
			keyPending[c] = false;
		}
		if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
			shiftDown = false;
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {}
}
