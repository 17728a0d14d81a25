/*
 * Renders the table mesh and ball sprites with the game's software renderers into emulator images
 * and checks single pixels. drawTable reads /meshdata.dat (a skipped int, a mesh count, then for
 * each mesh a vertex count, a colour and x, y, z triples) and draws it from the overview camera.
 * The other tests compare PolygonRenderer with ClippedPolygon on clipping and edge-walking cases,
 * and check that a sprite at the camera's depth is not drawn. Pixels are read with alpha masked
 * off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RenderTest {
    /**
     * The screen centre is therefore pixel (88, 110).
     */
    static final int W = 176;
    static final int H = 220;

    /** Draws /meshdata.dat and one ball as PoolGame's overview camera sees them. */
    static Image drawTable(Puck ball) throws Exception {
        // Without the emulator device, Image.createImage has nothing to draw with.
        HostFixture.setUp();
        Image image = Image.createImage(W, H);
        Graphics g = image.getGraphics();
        g.setColor(3362414);
        g.fillRect(0, 0, W, H);

        Camera camera = new Camera();
        camera.lookAt(new Vec3(0, 0, -31232), new Vec3(256, 0, 0));
        camera.update();

        DataInputStream in = new DataInputStream(RenderTest.class.getResourceAsStream("/meshdata.dat"));
        // The first int is read past and not used here.
        in.readInt();
        PolygonRenderer[] meshes = new PolygonRenderer[in.readInt()];
        for (int m = 0; m < meshes.length; m++) {
            int count = in.readInt();
            meshes[m] = new PolygonRenderer(count);
            meshes[m].setColor(in.readInt());
            for (int v = 0; v < count; v++) {
                meshes[m].addVertex(in.readInt(), in.readInt(), in.readInt());
            }
        }
        in.close();
        // Meshes are drawn from last to first, so earlier meshes in the file paint over later
        // ones.
        for (int m = meshes.length - 1; m >= 0; m--) {
            meshes[m].draw(g, W, H, camera, 128, -64 + m * 200);
        }

        PerspectiveRenderer renderer = new PerspectiveRenderer();
        renderer.setCamera(W, H, camera);
        renderer.addSprite(1, ball.pos, ball.radius, ball.radius, ball.color, 128, false, false, 0);
        renderer.drawSprites(g, -FixedMath.sin(-64), W, H);
        return image;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masking off alpha lets pixels be compared with plain 0xRRGGBB values.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void tableAndBallStandWhereTheCameraPutsThem() throws Exception {
        Puck ball = new Puck();
        ball.setRadius(768);
        ball.setColor(0xFF0000);
        ball.setBody(0, 12800, -768);
        Image image = drawTable(ball);

        // The overview looks down with world +y to the right and world +x up the screen; the bed
        // is 31232 below the eye, at 88/31232 pixel per unit.
        assertEquals(0x0A7A32, rgb(image, 60, 110));
        // The corner keeps the background fill, so the table does not reach the screen edge.
        assertEquals(3362414, rgb(image, 1, 1));
        // The middle pocket past x 13568, at y 0.
        assertEquals(0, rgb(image, 88, 71));
        // The ball at y 12800 is 37 pixels right of the centre.
        int colour = rgb(image, 125, 110);
        // Any shading with red above 0x90 and no green or blue passes, so the exact lit colour of
        // the ball is not pinned.
        assertTrue(Integer.toHexString(colour), (colour >> 16) > 0x90 && (colour & 0xFFFF) == 0);
        // At 88/31232 pixel per unit, the 768 radius is about 2.2 pixels, so ten rows below the
        // ball's centre is cloth again.
        assertEquals(0x0A7A32, rgb(image, 125, 120));
    }

    /** Camera at the origin looking along +z: a vertex at z 22528 lands at x + 22528, y + 28160. */
    static Camera straightOn() {
        Camera camera = new Camera();
        camera.reset();
        return camera;
    }

    @Test
    public void anEdgeBarelyCrossingASidePlaneIsClipped() {
        HostFixture.setUp();
        Graphics g = Image.createImage(W, H).getGraphics();
        // The edge runs from 44 inside the left plane to 44 outside it (distances x * 352 + z * 396).
        int[][] triangle = {{-1124, 0, 999}, {-1126, 0, 1001}, {0, 1000, 1000}};
        PolygonRenderer polygon = new PolygonRenderer(3);
        ClippedPolygon clipped = new ClippedPolygon(3);
        for (int v = 0; v < 3; v++) {
            polygon.addVertex(triangle[v][0], triangle[v][1], triangle[v][2]);
            clipped.addVertex(triangle[v][0], triangle[v][1], triangle[v][2]);
        }
        // No pixels are checked; both renderers must draw this edge without failing.
        polygon.draw(g, W, H, straightOn(), 128, 0);
        clipped.draw(g, W, H, straightOn(), 128, 0);
        // With ends at 44 and -44, the crossing is halfway along the edge, where the ratio reads
        // 2048.
        assertEquals(2048, polygon.intersectRatio(new Vec3(-1126, 0, 1001), new Vec3(-1124, 0, 999), 1));
    }

    @Test
    public void anEdgeAfterAVertexRunsFromThatVertex() {
        HostFixture.setUp();
        // Screen pixels (100, 10), (60, 11.2), (30, 12.7), (30, 110), (110, 110): the left side
        // turns at two vertices less than two rows apart, then runs straight down at x 30.
        int[][] outline = {{3072, -25600}, {-7168, -25300}, {-14848, -24900}, {-14848, 0}, {5632, 0}};
        Image[] images = {Image.createImage(W, H), Image.createImage(W, H)};
        PolygonRenderer polygon = new PolygonRenderer(5);
        ClippedPolygon clipped = new ClippedPolygon(5);
        polygon.setColor(0xFF0000);
        // ClippedPolygon's colour is set through its field; PolygonRenderer's through setColor.
        clipped.color = 0xFF0000;
        for (int v = 0; v < outline.length; v++) {
            polygon.addVertex(outline[v][0], outline[v][1], 22528);
            clipped.addVertex(outline[v][0], outline[v][1], 22528);
        }
        polygon.draw(images[0].getGraphics(), W, H, straightOn(), 128, 0);
        clipped.draw(images[1].getGraphics(), W, H, straightOn(), 128, 0);
        for (int i = 0; i < 2; i++) {
            // Column 33 is inside the red left side at x 30, and column 25, left of it, keeps the
            // white of a fresh mutable image in both renderers.
            assertEquals(0xFF0000, rgb(images[i], 33, 100));
            assertEquals(0xFFFFFF, rgb(images[i], 25, 100));
        }
    }

    @Test
    public void aBallLevelWithTheCameraIsNotDrawn() {
        HostFixture.setUp();
        Image image = Image.createImage(W, H);
        Graphics g = image.getGraphics();
        PerspectiveRenderer renderer = new PerspectiveRenderer();
        renderer.setCamera(W, H, straightOn());
        // The sprite sits at depth 0, level with the camera, and is given to both sprite
        // renderers; the pixel beside the centre must stay white.
        renderer.addSprite(1, new Vec3(512, 0, 0), 768, 768, 0xFF0000, 128, false, false, 0);
        renderer.drawSprites(g, 256, W, H);
        SpriteRenderer sprites = new SpriteRenderer();
        sprites.configure(W, H, straightOn());
        sprites.addSprite(1, new Vec3(512, 0, 0), 768, 768, 0xFF0000, 128, false, false, 0);
        sprites.draw(g, 256);
        assertEquals(0xFFFFFF, rgb(image, W / 2 + 2, H / 2));
    }
}
