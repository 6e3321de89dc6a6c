package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the photo service's server: the image files it serves under
 * /images/, kept in memory. Each photo gets three sizes made from its picture: lrg (long side at
 * most 960), med (at most 480) and thm (150x150 centre crop); a profile picture gets thm only.
 */
final class Images {
	static final int LRG = 960, MED = 480, THM = 150;

	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();

	/** Width and height of a stored size. */
	static final class Size {
		final int width, height;

		Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	static BufferedImage solid(String hexColour, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Integer.parseInt(hexColour, 16)));
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/** Reads an uploaded picture; null when the bytes are no image. */
	static BufferedImage read(byte[] bytes) {
		try {
			return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			return null;
		}
	}

	byte[] get(String name) {
		return mFiles.get(name);
	}

	void remove(String name) {
		mFiles.remove(name);
	}

	/** Stores name_lrg.jpg, name_med.jpg and name_thm.jpg; returns the lrg and med sizes. */
	Size[] putPhoto(String name, BufferedImage picture) {
		BufferedImage lrg = fit(picture, LRG);
		BufferedImage med = fit(picture, MED);
		put(name + "_lrg.jpg", lrg);
		put(name + "_med.jpg", med);
		putThumbnail(name + "_thm.jpg", picture);
		return new Size[] { new Size(lrg.getWidth(), lrg.getHeight()), new Size(med.getWidth(), med.getHeight()) };
	}

	void putThumbnail(String fileName, BufferedImage picture) {
		int side = Math.min(picture.getWidth(), picture.getHeight());
		BufferedImage square = picture.getSubimage((picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
		put(fileName, scale(square, THM, THM));
	}

	private void put(String fileName, BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		mFiles.put(fileName, out.toByteArray());
	}

	/** Scales down so that the long side is at most maxSide; never scales up. */
	private static BufferedImage fit(BufferedImage picture, int maxSide) {
		int w = picture.getWidth(), h = picture.getHeight();
		double factor = Math.min(1.0, (double) maxSide / Math.max(w, h));
		return scale(picture, Math.max(1, (int) Math.round(w * factor)), Math.max(1, (int) Math.round(h * factor)));
	}

	/** Also turns any picture into plain RGB, which the JPEG writer needs. */
	private static BufferedImage scale(BufferedImage picture, int width, int height) {
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(picture, 0, 0, width, height, null);
		g.dispose();
		return out;
	}
}
