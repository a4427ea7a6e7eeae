// Stand-in for the framework's icon loader: class-path icons beside the skin classes, property icons, scaling.
package so.swing;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconResourcer {

	private static Class<?> replacedClass;
	private static Class<?> kernelReplacementClass;
	private static boolean webStart;
	private static final Map<String, ImageIcon> propertyIcons = new HashMap<String, ImageIcon>();

	public static void setReplacedClass(Class<?> c) {
		replacedClass = c;
	}

	public static void setKernelReplacementClass(Class<?> c) {
		kernelReplacementClass = c;
	}

	public static void setWebStart(boolean b) {
		webStart = b;
	}

	public static synchronized void setPropertyIcon(String key, ImageIcon icon) {
		propertyIcons.put(key, icon);
	}

	public static synchronized void clearPropertyIcons() {
		propertyIcons.clear();
	}

	// "{key}" names a property icon; anything else a resource beside the replaced, then the kernel class.
	public static ImageIcon getIcon(String path) {
		if (path.startsWith("{")) {
			synchronized (IconResourcer.class) {
				return propertyIcons.get(path);
			}
		}
		URL url = find(replacedClass, path);
		if (url == null) {
			url = find(kernelReplacementClass, path);
		}
		return url == null ? null : new ImageIcon(url);
	}

	// Under Web Start the context class loader sees the downloaded jars.
	private static URL find(Class<?> c, String path) {
		if (c == null) {
			return null;
		}
		if (webStart) {
			String dir = c.getPackage().getName().replace('.', '/');
			return Thread.currentThread().getContextClassLoader().getResource(dir + "/" + path);
		}
		return c.getResource(path);
	}

	public static ImageIcon getScaledIcon(ImageIcon icon, int width, int height) {
		return new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	public static ImageIcon getScaledIconHeight(ImageIcon icon, int height) {
		return getScaledIcon(icon, -1, height);
	}

	// Scaled down, keeping the aspect, so that neither side exceeds max.
	public static ImageIcon getScaledIconMax(ImageIcon icon, int max) {
		if (icon.getIconWidth() <= max && icon.getIconHeight() <= max) {
			return icon;
		}
		return icon.getIconWidth() >= icon.getIconHeight()
				? getScaledIcon(icon, max, -1) : getScaledIcon(icon, -1, max);
	}

	public static Icon getScaledBaseIcon(Icon icon, int width, int height) {
		return getScaledIcon(paint(icon), width, height);
	}

	public static Icon getScaledBaseIconHeight(Icon icon, int height) {
		return getScaledIconHeight(paint(icon), height);
	}

	private static ImageIcon paint(Icon icon) {
		BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new ImageIcon(img);
	}
}
