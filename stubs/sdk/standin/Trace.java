package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in support: what the engine stand-in receives and what the SDK stand-ins do, one line
 * each, kept in order (and printed for the launcher) so the launcher and the tests can read it.
 */
public final class Trace
{
	private static final List<String> LINES = new ArrayList<String>();

	/** The launcher prints each line as it comes; tests only read them. */
	public static boolean echo;

	private Trace() {}

	public static synchronized void line(String text)
	{
		LINES.add(text);
		if (echo)
			System.out.println("  | " + text);
	}

	public static synchronized List<String> lines()
	{
		return new ArrayList<String>(LINES);
	}

	public static synchronized void clear()
	{
		LINES.clear();
	}
}
