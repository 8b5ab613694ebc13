import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static scene system. A screen is a Vector of [int[] header, Vector of nodes]. Each node is a
 * Vector whose element 0 is an int[] holding type, id, flags and animation timer, with
 * type-specific fields after that. Flag bit 0 shows the node; bits 0 and 1 together make it a
 * navigation stop.
 */
public final class GameClient
{
    public byte[][] grid = new byte[15][29];
    public int counter = 0;
    public int phase = 0;
    public int step = 0;
    public int tick = 0;
    public int flags = 0;

    public static byte statusByte;
    public static Calendar calendar;
    public static int[] intTable;
    public static int globalCounter;
    public static int globalIndex;
    public static int globalValue;
    public static String text;
    public static Vector[] screens;
    public static Vector[] sceneLists = new Vector[11];
    public static Vector pendingScene = null;
    public static Sprite sprite;
    private static Object cachedObject;
    public static final Service service = new Service();
    private static Object[] objectPool;
    private static DataInputStream input;
    public static final short[][] shortTable;
    public static State sharedState;
    public static int activeFlag;
    public static int baseIndex;
    private final static int[] nodeSizes;
    public static Vector currentScreen;
    public static Vector nextScene;
    public static int sceneType;
    public static int[] sceneHeader;
    public static Vector nodeList;
    public static int currentId;
    public static boolean cursorVisible;
    public static boolean isFirstFrame;
    public static boolean cursorHidden;
    public static int enterMode;
    public static int frames;
    public static byte capacity;
    public static byte visibleStart;
    public static Vector flaggedNodes;
    public static byte[] scrollOffsets;

    public static final void handleKey( int key ) throws Exception
    {
        int[] current = getCurrentNode();
        boolean up;

        // keys other than the scene's up / down keys
        if ( !( up = key == sceneHeader[4] ) && key != sceneHeader[5] ) {
            switch ( key ) {

            case 2:
            case 5:
                switch ( current[0] ) {

                case 4: {
                    // slider: step its value left or right
                    int value;
                    // The value stays in 0..current[5]-1. A step outside that range is dropped and
                    // fires no event.
                    if ( ( value = current[4] + ( key == 2 ? -1 : 1 ) ) >= 0 && value < current[5] ) {
                        current[4] = value;
                        onMenuEvent( 1, currentScreen, currentId );
                    }
                    break;
                }
                }
                return;

            case 8:
                if ( isFirstFrame ) {
                    switch ( current[0] ) {

                    case 2:
                    case 5:
                        onMenuEvent( 0, currentScreen, currentId );
                        return;

                    case 3:
                        // toggle
                        current[4] ^= 1;
                        onMenuEvent( 4, currentScreen, currentId );
                        break;
                    }
                }
                break;
            }
            return;
        }

        // move the selection among visible, selectable nodes, wrapping around
        int first = -1;
        int previous = -1;
        boolean selectNext = false;
        boolean wrapToLast = false;

        for ( int j = -1; ++j < nodeList.size(); ) {
            int mi[] = (int[])((Vector)nodeList.elementAt( j )).elementAt( 0 );

            // Only nodes with both bit 0 and bit 1 set are stops. If currentId is not one of them,
            // the selection stays unchanged.
            if ( ( ~mi[2] & 3 ) == 0 ) {
                int id = mi[1];

                if ( first == -1 ) {
                    first = id;
                }

                if ( selectNext ) {
                    currentId = id;
                    return;
                }

                if ( id == currentId ) {
                    if ( up ) {
                        if ( previous != -1 ) {
                            currentId = previous;
                            return;
                        }
                        // Up on the first stop wraps. After the loop, previous holds the last
                        // stop.
                        wrapToLast = true;
                    } else {
                        selectNext = true;
                    }
                }
                previous = id;
            }
        }

        if ( wrapToLast && previous != -1 ) {
            currentId = previous;
        }

        // Down on the last stop wraps to the first stop.
        if ( selectNext && first != -1 ) {
            currentId = first;
        }
    }

    public static final void paintNodes( Graphics g )
    {
        int y = sceneHeader[2];

        for ( int j = -1; ++j < nodeList.size(); ) {
            Vector node = (Vector)nodeList.elementAt( j );
            int mi[] = (int[])node.elementAt( 0 );

            // only visible nodes
            if ( ( mi[2] & 1 ) != 0 ) {
                int timer = mi[3];

                switch ( mi[0] ) {

                case 0:
                    drawNode( g, (Vector)node.elementAt( 1 ), mi[4], mi[5] );
                    break;

                case 1: {
                    // cursor sliding towards the selected row
                    if ( cursorHidden ) {
                        break;
                    }
                    int target = computeOffset( currentScreen, currentId );
                    // Cursor position is interpolated from the start Y (mi[7]) to the target Y
                    // (mi[5]) over mi[8] frames, so mi[8] must not be zero. Example: start 10,
                    // target 40, mi[8] 4, timer 2 gives 40 - 30 * 2 / 4 = 25.
                    int cursorY = mi[5] - ( mi[5] - mi[7] ) * timer / mi[8];

                    if ( mi[5] != target ) {
                        // A new target restarts the slide from where the cursor is drawn now. If
                        // the cursor was hidden last frame, the timer is 0 and the cursor jumps
                        // straight to the target.
                        timer = cursorVisible ? mi[8] : 0;
                        mi[5] = target;
                        mi[7] = cursorY;
                        cursorY = target - ( target - cursorY ) * timer / mi[8];
                    }

                    if ( cursorVisible = ( getCurrentNode()[2] & 4 ) != 0 ) {
                        drawNode( g, (Vector)node.elementAt( 1 ), 0, cursorY );
                    }

                    // isFirstFrame is true only once the cursor has settled. handleKey ignores the
                    // fire key until then.
                    isFirstFrame = timer == 0;

                    if ( timer > 0 ) {
                        timer--;
                    }
                    break;
                }

                case 2: {
                    Vector[] states = (Vector[])node.elementAt( 2 );
                    // The frame index is the timer clamped to the last frame. A hidden cursor
                    // shows frame 0.
                    drawNode( g, states[ cursorHidden ? 0 : timer < states.length ? timer : states.length - 1 ], 0, y );
                    drawNode( g, (Vector)node.elementAt( 1 ), 0, y );

                    if ( currentId == mi[1] ) {
                        if ( isFirstFrame ) {
                            // While selected and settled, the timer climbs to frame count - 1.
                            // Otherwise it falls back to 0.
                            if ( timer < mi[4] - 1 ) {
                                timer++;
                            }
                        } else if ( timer > 0 ) {
                            timer--;
                        }
                    } else if ( timer > 0 ) {
                        timer--;
                    }
                    y += sceneHeader[3];
                    break;
                }

                case 3: {
                    boolean on = mi[4] != 0;
                    drawNode( g, (Vector)node.elementAt( on ? 3 : 4 ), 0, y );
                    drawNode( g, (Vector)node.elementAt( on ? 1 : 2 ), 0, y );

                    if ( currentId == mi[1] ) {
                        if ( timer < mi[4] - 1 ) {
                            timer++;
                        }
                    } else if ( timer > 0 ) {
                        timer--;
                    }
                    y += sceneHeader[3];
                    break;
                }

                case 4: {
                    int value = mi[4];
                    drawNode( g, (Vector)node.elementAt( 1 ), 0, y );
                    // Handle X = value * track width / (steps - 1), so mi[5] must be at least 2.
                    // Example: value 2, 5 steps, width 80 gives 40.
                    drawNode( g, (Vector)node.elementAt( 2 ), value * mi[6] / ( mi[5] - 1 ), y );

                    if ( currentId == mi[1] ) {
                        if ( timer < mi[4] - 1 ) {
                            timer++;
                        }
                    } else if ( timer > 0 ) {
                        timer--;
                    }
                    y += sceneHeader[3];
                    break;
                }

                case 5: {
                    // blinks while selected
                    Vector child = (Vector)node.elementAt( 1 );
                    // Hidden while bit 1 of the timer is set: two frames on, two frames off.
                    if ( currentId != mi[1] || ( timer & 2 ) == 0 ) {
                        drawNode( g, child );
                    }
                    timer++;
                    break;
                }
                }

                // The timer is stored back into the node, so animation persists between frames.
                mi[3] = timer;
            }
        }
    }

    public static final void paintWrappers( Graphics g )
    {
        for ( int j = -1; ++j < nodeList.size(); ) {
            Vector node = (Vector)nodeList.elementAt( j );
            int mi[] = (int[])node.elementAt( 0 );

            if ( ( mi[2] & 1 ) != 0 && mi[0] == 0 ) {
                drawNode( g, (Vector)node.elementAt( 1 ), mi[4], mi[5] );
            }
        }
    }

    public static final Vector createNode()
    {
        return createNode( 0, 0 );
    }

    public static final Vector createNode( int x, int y )
    {
        Vector node;
        int[] header;

        (node = new Vector(2)).addElement( header = new int[5] );

        // -1 marks a raw drawable, which addChild wraps.
        header[0] = -1;
        header[1] = x;
        header[2] = y;
        header[3] = 0;
        header[4] = 0;

        return node;
    }

    public static final void addNode( Vector node, int flag, int l, int y, int i, int j, int k)
    {
        // A null image makes a kind-3 entry. The returned entry's alpha slot is then overwritten
        // with flag, which drawNode passes to drawRegion.
        addEntry( node, null, -1, l, y, k, i, 0, 0, i, j )[1] = flag;
    }


    public static final int[] addEntry( Vector node, Object image, int alpha, int l, int y, int transform, int width, int i, int j, int k, int i1 ) {
        int mi[] = new int[9];
        int mi2[] = mi;
        node.addElement( mi );

        // anchor: horizontal center / right, vertical center / bottom
        if ( ( transform & 1 ) != 0 ) {
            // Example: width 20 at x 100 gives 90 when centered and 81 when right-aligned.
            l -= k >> 1;
        } else if ( ( transform & 8 ) != 0 ) {
            l -= k - 1;
        }
        if ( ( transform & 2 ) != 0 ) {
            y -= i1 >> 1;
        } else if ( ( transform & 32 ) != 0 ) {
            y -= i1 - 1;
        }
        mi2[ 2 ] = l;
        mi2[ 3 ] = y;
        int kind;

        if ( image == null ) {
            kind = 3;
        } else if ( image instanceof Image ) {
            Image img = (Image) image;
            // A whole image at offset 0,0 draws directly. Anything else becomes a region of a
            // larger image.
            kind = ( k == img.getWidth() && i1 == img.getHeight() && ( j | i ) == 0 ) ? 0 : 1;
        } else if ( image instanceof int[] ) {
            kind = 2;
        } else {
            throw new IllegalArgumentException();
        }
        mi2[1] = alpha;
        mi2[0] = kind;
        mi2[4] = width;
        mi2[5] = i;
        mi2[6] = j;
        mi2[7] = k;
        mi2[8] = i1;
        // Extents start at zero, so the stored size always spans the node origin.
        int l1 = 0;
        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        for(int l2 = node.size(); (l2 -= 2) >= 1;)
        {
            int mi3[] = (int[])node.elementAt(l2);
            int i3 = mi3[2];
            int j3 = mi3[3];
            int k3 = mi3[7];
            int l3 = mi3[8];
            if(i3 < k2)
            {
                k2 = i3;
            }
            if(i3 + k3 > i2)
            {
                i2 = i3 + k3;
            }
            if(j3 < j2)
            {
                j2 = j3;
            }
            if(j3 + l3 > l1)
            {
                l1 = j3 + l3;
            }
        }

        // store the bounding size in the node header
        int head[] = (int[])node.elementAt(0);
        head[3] = i2 - k2;
        head[4] = l1 - j2;
        return mi;
    }

    public static final void drawNode(Graphics g, Vector node)
    {
        drawNode( g, node, 0, 0 );
    }

    public static final void drawNode(Graphics g, Vector node, int cx, int cy)
    {
        // A null Graphics draws nothing.
        if ( g == null ) {
            return;
        }

        int dx = 0;
        int dy = 0;

        int[] ni;

        // ni = node info
        ni = (int[])node.elementAt(0);

        // Header [1],[2] is the node origin; it lands at (cx, cy).
        dx = cx - ni[1];
        dy = cy - ni[2];

        for ( int j = 0, nodes = node.size(); ++j < nodes; ) {

            switch ( (ni = (int[])node.elementAt(j))[0] ) {

            case 0:
                g.drawImage( getImage( ni[1] ), dx + ni[2], dy + ni[3], 0 );
                break;

            case 2:
                // The offset is row * scanlength + column. Example: width 16, row 3, column 2
                // gives 50.
                g.drawRGB(
                    (int[])getObject(ni[1]), ni[7] * ni[6] + ni[5], ni[7],
                    dx + ni[2], dy + ni[3], ni[7], ni[8], true );
                break;

            case 3:
                drawRegion( g, ni[1], dx + ni[2], dy + ni[3], ni[7], ni[8]);
                break;

            case 4: // rect
                g.setColor(ni[1]);
                g.fillRect(dx + ni[2], dy + ni[3], ni[7], ni[8]);
                break;
            }
        }
    }

    public static final int[] getCurrentNode()
    {
        return getNode( currentScreen, currentId );
    }

    public static final int[] getNode( Vector screen, int id )
    {
        Vector scene;

        if ( ( scene = findEntry( screen, id ) ) == null ) {
            return null;
        }

        return (int[])scene.elementAt( 0 );
    }

    public static final Vector findEntry( Vector screen, int id )
    {
        Vector scene, node;

        // Searches from the end, so with duplicate ids the last-added node wins. Returns null when
        // the id is absent.
        for ( int j = ( scene = (Vector)screen.elementAt( 1 ) ).size(); --j >= 0; ) {

            int mi[] = (int[]) ( node = (Vector)scene.elementAt( j ) ).elementAt( 0 );

            if ( mi[1] == id ) {
                return node;
            }
        }
        return null;
    }

    public static final void setNodeId(Vector screen, int id)
    {
        int[] mi;

        // get scene header
        mi = (int[])screen.elementAt( 0 );

        // change node ID
        mi[1] = id;

        // is this the current screen?
        if (screen == currentScreen) {

            // adjust current node ID
            currentId = id;
        }
    }

    public static final void setNodeFlag( Vector screen, int id, boolean on )
    {
        Vector scene = (Vector)screen.elementAt( 1 );

        for ( int j = -1; ++j < scene.size(); ) {
            int mi[] = (int[])((Vector)scene.elementAt( j )).elementAt( 0 );

            // Only type-2 nodes are affected, and only the first one matching id.
            if ( mi[0] == 2 && mi[1] == id ) {
                // bit 0 marks the node visible
                mi[2] &= ~1;
                if ( on ) {
                    mi[2] |= 1;
                }
                return;
            }
        }
    }

    public static final int computeOffset( Vector screen, int id )
    {
        Vector node;
        Vector scene = (Vector)screen.elementAt( 1 );
        int head[] = (int[])screen.elementAt( 0 );
        int adjust = head[2];

        // Row Y = first-row offset + row step * stops before id. If the id is missing, every stop
        // is counted.
        for ( int j = -1; ++j < scene.size() && ( (int[])( node = (Vector)scene.elementAt( j ) ).elementAt( 0 ) )[1] != id; ) {

            // each visible, selectable node before it takes one row
            if ( ( ( ((int[])node.elementAt(0) )[2] & 3) ^ 3) == 0) {
                adjust += head[3];
            }
        }
        return adjust;
    }

    // generic window activation

    public static final void enterScene( Vector v, int mode )
    {
        // enterMode persists, so the one-argument enterScene reuses the last mode.
        enterMode = mode;
        enterScene( v );
    }

    public static final void enterScene( Vector v )
    {
        // store last current ID
        if ( currentScreen != null ) {

            int[] header = (int[])currentScreen.elementAt( 0 );

            // Only list screens (type 0) remember their selection. activate restores it.
            if ( sceneType == 0 ) {
                header[1] = currentId;
            }
        }

        nextScene = v;

        if ( v == null ) {
            currentScreen = null;
        } else {

            activeFlag = 1;

            switch ( enterMode ) {

            case 0:
                // Two frames when switching to another screen, one on first entry or re-entry.
                // Example for mode 1 with baseIndex 3: 8 frames versus 4. Other modes leave frames
                // unchanged.
                frames = ( currentScreen != null && v != currentScreen ) ? 2 : 1;
                break;

            case 1:
                frames = ( currentScreen != null && v != currentScreen ) ? baseIndex * 2 + 3 - 1 : baseIndex + 1;
                break;

            case 2:
                frames = 1;
                break;

            case 4:
                frames = ( currentScreen != null && v != currentScreen ) ? baseIndex + 1 : baseIndex + 1;
                break;
            }
        }

        enterMenu();
    }

    public static final void activate()
    {
        if ( currentScreen != null ) {
            // This must run while currentScreen is still the outgoing screen, because setNodeFlag
            // acts on currentScreen. It re-shows nodes that windowing hid.
            flagAll();
        }

        currentScreen = nextScene;

        // get scene header
        sceneHeader = (int[])currentScreen.elementAt( 0 );
        nextScene  = null;
        sceneType  = sceneHeader[0];

        switch ( sceneType ) {

        // restore the previously selected node
        case 0:
            currentId = sceneHeader[1];
            break;
        }

        nodeList   = (Vector)currentScreen.elementAt( 1 ); // get nodes

        // Any timer changes from this pass are discarded by the reset below.
        renderScene( (Graphics)null );

        isFirstFrame = true;

        // reset animation timers associated to nodes
        for ( int i = nodeList.size(); --i >= 0; ) {
            ((int[])(((Vector)nodeList.elementAt(i)).elementAt(0))) [3] = 0;
        }
        // Needs currentScreen set, and that screen must be one of screens[0..22]. Otherwise
        // findSceneIndex returns -1 and the scrollOffsets lookup throws.
        rebuildFlagList();
    }

    public static final Vector createSlot( int x, int y, boolean bFirst )
    {
        Vector nodes;
        int heads[];

        (heads = (int[])( nodes = createList( bFirst ) ).elementAt( 0 ) )[2] = x;
        heads[3] = y;

        return nodes;
    }

    public static final Vector createList( boolean bFirst )
    {
        Vector scene;
        int[] root;

        (scene = new Vector(2)).setSize(2);

        // init scene
        ( root = new int[ 6] )[0] = 0;
        // root[4] and root[5] are the up and down key codes that handleKey compares against.
        root[4] = bFirst ? 1 : 5;
        root[5] = bFirst ? 6 : 2;

        scene.setElementAt( root, 0 );
        scene.setElementAt( new Vector(), 1 );

        return scene;
    }

    /**
     * Type 1 header with a single element: it keeps no selection and has no key codes.
     */
    public static final Vector createRoot()
    {
        Vector scene;
        int[] root;

        (scene = new Vector()).setSize(2);

        // init scene
        ( root = new int[ 1] )[0] = 1;

        scene.setElementAt( root, 0 );
        scene.setElementAt( new Vector(), 1 );

        return scene;
    }

    /**
     * Raw drawables (header type -1) are wrapped in a type-0 node at 0,0.
     */
    public static final void addChild( Vector parent, Vector child )
    {
        ((Vector)parent.elementAt(1)).addElement( ((int[])child.elementAt(0))[0] == -1 ? wrapNode( child, 0, 0 ) : child );
    }

    public static final Vector createNodeVector( int type, int id )
    {
        Vector node;
        int[] header;

        (node = new Vector(2)).addElement( header = new int[ nodeSizes[ type ] ]);

        header[0] = type;
        header[1] = id;
        // nodeSizes holds header lengths for types 0..5, followed by their initial flags at type +
        // 6.
        header[2] = nodeSizes[ type + 6 ];

        return node;
    }

    public static final Vector wrapNode( Vector child, int cx, int cy )
    {
        Vector node;
        int[] header;

        ( header = (int[])( node = createNodeVector( 0, -1 ) ).elementAt( 0 ) )[4] = cx;
        header[5] = cy;

        node.addElement( child );

        return node;
    }

    /**
     * Header[4] is the frame count. paintNodes caps the timer at count - 1.
     */
    public static final Vector createNodeGroup( int id, Vector node, Vector[] children )
    {
        Vector anim;

        ( (int[])( anim = createNodeVector( 2, id ) ).elementAt( 0 ) )[4] = children.length;

        // label node followed by its animation frames
        anim.addElement( node );
        anim.addElement( children );

        return anim;
    }

    /**
     * Capped at 127 so the count fits a byte, like capacity.
     */
    public static final int countFlagged( Vector screen )
    {
        Vector scene;
        int flaggedIter = 0;

        Vector scene2 = (Vector)screen.elementAt(1);
        for (int j = -1; ++j < scene2.size();) {

            int mi2[] = (int[])(scene = (Vector)scene2.elementAt(j)).elementAt(0);

            if ( mi2[ 0 ] == 2 && ( mi2[ 2 ] & 1 ) != 0 ) {
                flaggedIter++;
            }
        }

        // at most 127
        if ( flaggedIter > 127 ) {
            return 127;
        }

        return flaggedIter;
    }

    public static final void selectFirstFlagged( Vector screen )
    {
        Vector scene;

        Vector scene2 = (Vector)screen.elementAt(1);
        for ( int j = -1; ++j < scene2.size(); ) {
            int mi2[] = (int[])(scene = (Vector)scene2.elementAt(j)).elementAt(0);

            if ( mi2[ 0 ] == 2 && ( mi2[ 2 ] & 1 ) != 0 ) {
                // Stores the first visible type-2 id as the remembered selection. Nothing changes
                // if there is none.
                setNodeId( screen, mi2[1] );
                break;
            }
        }
    }

    public static final void setCapacity( byte b )
    {
        capacity = b;
    }

    public static final int findSceneIndex()
    {
        for ( int i = 0; i < 23; i++ ) {
            if ( screens[i] == currentScreen ) {
                return i;
            }
        }
        return -1;
    }

    public static final void flagAll()
    {
        for ( int i = 0; i < flaggedNodes.size(); i++ ) {
            int[] entry = (int[])flaggedNodes.elementAt( i );
            setNodeFlag( currentScreen, entry[1], true );
        }
    }

    public static final void rebuildFlagList()
    {
        flaggedNodes.removeAllElements();
        Vector scene = (Vector)currentScreen.elementAt( 1 );

        for ( int j = -1; ++j < scene.size(); ) {
            int mi[] = (int[])((Vector)scene.elementAt( j )).elementAt( 0 );

            if ( mi[0] == 2 && ( mi[2] & 1 ) != 0 ) {
                flaggedNodes.addElement( new int[] { 1, mi[1] } );
            }
        }

        visibleStart = scrollOffsets[ findSceneIndex() ];

        // keep only the window of "capacity" entries starting at visibleStart visible
        if ( flaggedNodes.size() > capacity ) {
            for ( int i = 0; i < flaggedNodes.size(); i++ ) {
                if ( i < visibleStart || i >= visibleStart + capacity ) {
                    int[] entry;
                    ( entry = (int[])flaggedNodes.elementAt( i ) )[0] = 0;
                    setNodeFlag( currentScreen, entry[1], false );
                    flaggedNodes.setElementAt( entry, i );
                }
            }
        }
    }
}
