/*
 * Splits a locale tag such as en-GB into a lowercase language and country and picks a font flag.
 * It then loads text from the most specific resource that exists: /local_<language>_<country>.dat,
 * then /local_<language>.dat, then /local.dat. That file holds two 16-bit counts, then that many
 * UTF strings for strings, then that many more, each cut at newlines into a row of stringTable.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Localization
{
	public final String getLanguage()
	{
		return this.language;
	}

	public final boolean isLanguage(String code)
	{
		return this.language != null && this.language.equals(code.toLowerCase());
	}


	/**
	 * Counts the newlines first to size the array, then cuts between them: "a\nb" gives {"a","b"},
	 * and a trailing newline adds an empty last entry, so there is always one entry more than
	 * there are newlines.
	 */
	private static String[] splitLines(String text)
	{
		if(text == null)
			return null;
		else
		{
			int pos = -1;
			int count = 1;
			while(true)
			{
				pos++;
				if((pos = text.indexOf(10, pos)) == -1)
				{
					String[] lines = new String[count];
					int next = 0;
					for(count = 0; count < lines.length - 1; ++count)
					{
						pos = next;
						next = text.indexOf(10, next);
						lines[count] = text.substring(pos, next);
						++next;
					}
					lines[lines.length - 1] = text.substring(next);
					return lines;
				}
				++count;
			}
		}
	}

	public Localization(String locale)
	{
		if(locale != null)
		{
			int dash;
			if((dash = locale.indexOf(45)) != -1)
			{
				this.language = locale.substring(0, dash).toLowerCase();
				String rest;
				int dash2;
				// With a second dash, as in zh-Hant-TW, the country is the part after it, here tw.
				if((dash2 = (rest = locale.substring(dash + 1)).indexOf(45)) == -1)
				{
					this.country = rest.toLowerCase();
				} else
				{
					this.country = rest.substring(dash2 + 1).toLowerCase();
				}
			} else
			{
				// Without a dash, the whole tag becomes the language, kept in its given case.
				this.language = locale;
			}
		}
		if(!this.isLanguage("ja") && !this.isLanguage("zh"))
		{
			this.fontFlag = 0;
		} else
		{
			this.fontFlag = 2;
		}
		InputStream stream = null;
		DataInputStream input = null;
		if(this.country != null)
		{
			stream = this.getClass().getResourceAsStream("/local_" + this.language + "_" + this.country + ".dat");
		}

		if(stream == null && this.language != null)
		{
			stream = this.getClass().getResourceAsStream("/local_" + this.language + ".dat");
		}

		if(stream == null)
		{
			stream = this.getClass().getResourceAsStream("/local.dat");
		}

		// Any exception while reading is swallowed, so strings and stringTable may stay null or
		// only partly filled.
		try
		{
			input = new DataInputStream(stream);
			this.strings = new String[input.readShort()];
			this.stringTable = new String[input.readShort()][];

			for(int i = 0; i < this.strings.length; ++i)
			{
				this.strings[i] = input.readUTF();
			}

			for(int i = 0; i < this.stringTable.length; ++i)
			{
				this.stringTable[i] = splitLines(input.readUTF());
			}
		} catch(Exception e)
		{
		} finally
		{
			try
			{
				if(input != null)
				{
					input.close();
				}

				if(stream != null)
				{
					stream.close();
				}
			} catch(Exception e)
			{
			}

		}

	}

	protected int fontFlag;
  protected String language;
  protected String country;
  public String[] strings;
  public String[][] stringTable;
  /**
   * Alternates a language code with that language's own name.
   */
  protected static final String[] localeNames = new String[]{"cs", "Čeština", "da", "Dansk", "de", "Deutsch", "el", "Ελληνικά", "en", "English", "es", "Español", "fr", "Français", "it", "Italiano", "nl", "Nederlands", "pl", "Polski", "pt", "Português", "ru", "Pycc\u0138\u0438\u0439", "tr", "Türkçe", "zh", "中文", "ja", "日本語"};
}
