package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RenderTest {
    static final int W = 176;
    static final int H = 220;

    /** Draws /meshdata.dat and one ball as PoolGame's overview camera sees them. */
    static Image drawTable(Puck ball) throws Exception {
        HostFixture.setUp();
        Image image = Image.createImage(W, H);
        Graphics g = image.getGraphics();
        g.setColor(3362414);
        g.fillRect(0, 0, W, H);

        Camera camera = new Camera();
        camera.lookAt(new Vec3(0, 0, -31232), new Vec3(256, 0, 0));
        camera.update();

        DataInputStream in = new DataInputStream(RenderTest.class.getResourceAsStream("/meshdata.dat"));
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
        for (int m = meshes.length - 1; m >= 0; m--) {
            meshes[m].draw(g, W, H, camera, 128, -64 + m * 200);
        }

        PerspectiveRenderer renderer = new PerspectiveRenderer();
        renderer.setCamera(W, H, camera);
        renderer.addSprite(1, ball.pos, ball.radius, ball.radius, ball.color, 128, false, false, 0);
        renderer.drawSprites(g, -IndexMapper.sin(-64), W, H);
        return image;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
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
        assertEquals(3362414, rgb(image, 1, 1));
        // The middle pocket past x 13568, at y 0.
        assertEquals(0, rgb(image, 88, 71));
        // The ball at y 12800 is 37 pixels right of the centre.
        int colour = rgb(image, 125, 110);
        assertTrue(Integer.toHexString(colour), (colour >> 16) > 0x90 && (colour & 0xFFFF) == 0);
        assertEquals(0x0A7A32, rgb(image, 125, 120));
    }
}
