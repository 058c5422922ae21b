package iaik.ixsil.util;

import iaik.asn1.UTF8String;
import iaik.asn1.structures.Name;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.UtilsException;
import iaik.ixsil.init.IXSILConstants;
import iaik.utils.Base64InputStream;
import iaik.utils.RFC2253NameParser;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.Reader;

////////////////////////////////////////////////////////////////////////////
/**
 * This class contains some general static utility methods.
 */
public class Utils
{
  ////////////////////////////////////////////////////////////////////////////
  /**
   * Ensure that given arg is not null. If null, an IXSILIllegalArgument
   * exception is thrown, mentioning the parameter name that was null.
   * @param arg an argument that should be checked for null
   * @param paramName the name of the parameter that is checked.
   * @exception IXSILIllegalArgumentException if the given arg is null.
   */
  public static void checkArgForNull(Object arg, String paramName)
  {
    if (arg == null)
    {
      Object[] args = {paramName};
      throw new IXSILIllegalArgumentException("IXSILIllegalArgument.01", args);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Ensure that given condition is false. If it is true, an IXSILIllegalArgument
   * exception is thrown, mentioning the parameter name for which the 
   * condition was true.
   * @param paramName the parameter name for which the condition was checked
   * @param condition to check for
   */
  public static void checkArgForCondition(String paramName, boolean condition)
  {
    if (condition)
    {
      Object[] args = {paramName};
      throw new IXSILIllegalArgumentException("IXSILIllegalArgument.02", args);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Transforms a byte buffer to a printable String. The
   * output has the format
   * <PRE>
   * 0xNN 0xNN 0xNN ... (for indices 0 ... 9)
   * 0xNN 0xNN 0xNN ... (for indices 10 ... 19)
   * ...
   * </PRE>
   * @param buffer data buffer whose contents are printed
   * @return printable hex-string
   */
  public static String byteArrayToString(byte[] buffer)
  {
    if (buffer == null)
    {
      return "";
    }

    StringBuffer retVal = new StringBuffer();

    // two hex digits per byte
    for (int i=0; i<buffer.length; i++)
    {
      // Bytes are signed in Java, so 256 is added to map -128..-1 onto 128..255.
      int value = (int)buffer[i];
      if (value < 0)
      {
        value = value + 256;
      }
      int firstPart  = value / 16;
      int secondPart = value % 16;
      retVal.append("0x");
      retVal.append("0123456789ABCDEF".charAt(firstPart));
      retVal.append("0123456789ABCDEF".charAt(secondPart));
      if (i < buffer.length - 1)
      {
        // Inserts a newline after every tenth byte and a space otherwise, with nothing after the
        // last byte.
        retVal.append(((i+1)%10 == 0) ? IXSILConstants.NL_ : " ");
      }
    }

    return retVal.toString();
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Checks if the File.separatorChar is different from '/' and if this is 
   * the case it replaces all occurences of File.separatorChar with '/' in a 
   * given path and returns the patched path. <BR>
   * Note! If the candidate path contains hex representated Unicode characters
   *       these characters will also be copied to the returned String
   *       (without converting them into their original Unicode represenations!).
   * @param candidatePath path under inspection
   * @return path where all occurences of File.separatorChar are replaces with '/'
   */
  public static String normalizePathSeparator(String candidatePath)
  {
    Utils.checkArgForNull(candidatePath, "candidatePath");

    if (File.separatorChar != '/')
    {
      // Replace all occurences of File.separatorChar with '/'
      StringBuffer normalizedPath = new StringBuffer(candidatePath);
      int currentPosition = 0;
      int foundPosition = 0;
      // Each separator is replaced in place, so the length and all other characters are unchanged.
      while ((foundPosition = candidatePath.indexOf(File.separatorChar, currentPosition)) != -1)
      {
        // OK another separator found --> replace it
        normalizedPath.setCharAt(foundPosition, '/');
        currentPosition = foundPosition + 1;
      }

      return normalizedPath.toString();
    }
    else
    {
      // just return path that is passed in
      return candidatePath;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * This method returns a absolute version of the given path candidate. The
   * base path must contain the name of the file (e.g. /home/jdoe.txt) not only
   * the pure base path. So, the base path should properly point to a file.
   * If the given candidate path is not absolute, it is assumed that it
   * is a relative path that is relative to the base path.
   * @param basePath a path (usually to a file) the candidate is relative to
   * @param candidatePath the path that is to be made absolute
   * @param seperator the path seperator to use (if the path contains any)
   * @return the absolutized path with "." and ".." segments resolved
   * @exception UtilsException if the given candidate contains illegal "." 
   *            or ".." segments.
   */
  public static String absolutizePath(String basePath, String candidatePath, 
                                   char seperator)
    throws UtilsException
  {
    Utils.checkArgForNull(basePath, "basePath");
    Utils.checkArgForNull(candidatePath, "candidatePath");

    // candidate pathes that are already absolute are returned unchanged
    if ((new File(candidatePath)).isAbsolute())
    {
      return candidatePath;
    }

    // ok we have a relative path, so we need to make it absolute
    StringBuffer absolutePath = new StringBuffer();

    // get base path that is everything up to the last separator
    int lastSeperatorIndex = basePath.lastIndexOf(seperator);
    // Keeps the base up to and including its last separator, dropping the file name. For example,
    // "/home/a/doc.xml" + "../b.xml" gives "/home/a/../b.xml".
    if ( lastSeperatorIndex != -1 )
    {
      absolutePath.append( basePath.substring(0,lastSeperatorIndex+1) );
    }

    // absolutize potential candidate
    absolutePath.append(candidatePath);

    // resolve "." and ".." in the new absolut path
    String dotStr = "." + (new Character(seperator)).toString();
    String tempAbsolutePath = absolutePath.toString();
    int foundIndex = 0;
    // The search restarts at the same index after a deletion because the text has shifted left.
    while ((foundIndex = tempAbsolutePath.indexOf(dotStr, foundIndex)) != -1)
    {
      // there exists such a dot in the string
      if (foundIndex != 0 && tempAbsolutePath.charAt(foundIndex-1) == '.')
      {
        // this is already a part of "..", so just skip
        foundIndex += dotStr.length();
      }
      else
      {
        // this is another dot, just remove it
        if (foundIndex != 0 && tempAbsolutePath.charAt(foundIndex-1) != seperator)
        {
          Object[] args = {tempAbsolutePath};
          throw new UtilsException("Utils.05", args);
        }
        absolutePath.delete(foundIndex, foundIndex+dotStr.length());
        tempAbsolutePath = absolutePath.toString();
      }
    }

    // remove "<seperator>.." or ".." occurences 
    String doubleDotStr1 = "." + dotStr;
    while ((foundIndex = tempAbsolutePath.indexOf(doubleDotStr1)) != -1)
    {
      int temp = foundIndex + doubleDotStr1.length();
      // OK double dot found, check whether there is somehting before that
      // (starting with <seperator>..)
      if (foundIndex < 2 || (tempAbsolutePath.charAt(foundIndex-1) != seperator))
      {
        Object[] args = {tempAbsolutePath};
        throw new UtilsException("Utils.05", args);
      }
      foundIndex--;
      // cut this part (from the last dir separator to foundIndex)
      int toBeCut = tempAbsolutePath.substring(0,foundIndex).lastIndexOf(seperator)+1;
      // if -1 is returned then skip "/" from removing
      if (toBeCut == -1)
      {
        toBeCut = 0;
      }
      absolutePath.delete(toBeCut, temp);
      tempAbsolutePath = absolutePath.toString();
    }

    // remove the last <seperator>..
    doubleDotStr1 = (new Character(seperator)).toString()+ "..";
    // A trailing "/.." removes the last segment, so "/home/a/.." gives "/home".
    if (tempAbsolutePath.endsWith(doubleDotStr1))
    {
      int originalLength = tempAbsolutePath.length();
      int originalTempLength = originalLength - doubleDotStr1.length();
      // Just "/.." has no segment to go up from.
      if (originalTempLength == 0)
      {
        // path cannot be absolutized
        Object[] args = {tempAbsolutePath};
        throw new UtilsException("Utils.05", args);
      }
      foundIndex = tempAbsolutePath.substring(0,originalTempLength).lastIndexOf(seperator);
      // if -1 is returned then skip "/" from removing
      if (foundIndex == -1)
      {
        foundIndex = 0;
      }
      absolutePath.delete(foundIndex, originalLength);
    }

    return absolutePath.toString();
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Replaces each occurence of searchStr in candidateStr with replaceStr. If
   * one of the parameters is null an IXSILIllegalArgumentException will be thrown.
   * @param candidateStr the String to manipulate
   * @param searchStr search String
   * @param replaceStr replacement String
   * @return String where all occurences of searchStr are replaced
   */
  public static String searchReplace(String candidateStr, String searchStr, String replaceStr)
  {
    Utils.checkArgForNull(candidateStr, "candidateStr");
    Utils.checkArgForNull(searchStr, "searchStr");
    Utils.checkArgForNull(replaceStr, "replaceStr");

    StringBuffer retVal  = new StringBuffer(candidateStr);
    boolean searching    = true;
    int     currentIndex = 0;

    do
    {
      currentIndex = retVal.toString().indexOf(searchStr, currentIndex);
      if (currentIndex != -1)
      {
        retVal.replace(currentIndex, currentIndex + searchStr.length(), replaceStr);
        // The search resumes after the inserted text, so a replacement containing searchStr is not
        // replaced again.
        currentIndex += replaceStr.length();
      }
      else
      {
        searching = false;
      }
    }
    while (searching);

    return retVal.toString();
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Reads all characters from the given reader into a char array.
   * @param reader reader form which the characters should be read
   *               (while reading the reader should not be blocked)
   * @return a character array containg all characters read from the given reader
   * @exception UtilsException if an I/O error occurs during reading.
   */
  public static char[] readFromReader(Reader reader)
    throws UtilsException
  {
    Utils.checkArgForNull(reader, "reader");

    try
    {
      char[] buffer = new char[500];
      int    bytesRead = 0;

      CharArrayWriter writer = new CharArrayWriter();
      do
      {
        // Reads until end of stream; a reader that blocks makes this block too.
        bytesRead = reader.read(buffer);
        if (bytesRead != -1)
        {
          writer.write(buffer, 0, bytesRead);
        }
      }
      while (bytesRead != -1);

      return writer.toCharArray();
    }
    catch (Exception e)
    {
      throw new UtilsException("Utils.04", e);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  /**
   * Reads all bytes from the given inputstream into a byte array. the input 
   * stream is not closed.
   * @param inputStream stream form which the characters should be read
   *                    (while reading the the input stream should not be
   *                     blocked)
   * @return a byte array representing all bytes read from the given reader
   * @exception UtilsException if an I/O error occurs during reading.
   */
  public static byte[] readFromInputStream(InputStream inputStream)
    throws UtilsException
  {
    Utils.checkArgForNull(inputStream, "inputStream");

    try
    {
      byte[] buffer = new byte[500];

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

      int chunksize;
      do
      {
        chunksize = inputStream.read(buffer);
        // A read of 0 bytes is tolerated, and only -1 ends the loop. The stream is left open.
        if (chunksize > 0)
        {
          byteArrayOutputStream.write(buffer, 0, chunksize);
        }
      } while (chunksize != -1);

      return byteArrayOutputStream.toByteArray();
    }
    catch (Exception e)
    {
      throw new UtilsException("Utils.03", e);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * returns a byte array that contains the decoded value
   * @param base64Data the data to base64 decode
   * @return the decoded result
   */
  public static byte[] base64Decode(byte[] base64Data)
    throws UtilsException
  {
    try
    {
      FilterInputStream inputStream = new Base64InputStream(
                                                new ByteArrayInputStream(base64Data),
                                                true);

      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

      int chunksize;
      byte[] buffer = new byte[1024];
      // The loop stops on 0 as well as -1. base64Data is not checked for null; a null fails inside
      // the try and becomes ".02".
      while ((chunksize = inputStream.read(buffer)) > 0)
      {
        byteArrayOutputStream.write(buffer, 0, chunksize);
      }

      return byteArrayOutputStream.toByteArray();
    }
    catch (Exception e)
    {
      throw new UtilsException("Utils.02", e);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * returns a byte array that contains the encoded value
   * @param plainData the data to base64 encode
   * @return the encoded result without line breaks
   */
  public static byte[] base64Encode(byte[] plainData)
    throws UtilsException
  {
    Utils.checkArgForNull(plainData, "plainData");

    try
    {
      // remove all '\r' or '\n'
      String base64Str = new String(Util.Base64Encode(plainData));
      StringBuffer firstResult = new StringBuffer(base64Str.length());
      for (int i=0; i<base64Str.length(); i++)
      {
        char ch = base64Str.charAt(i);
        if ((ch != '\r') && (ch != '\n'))
        {
          firstResult.append(ch);
        }
      }
     
      // return result
      return firstResult.toString().getBytes();
    }
    catch (Exception e)
    {
      throw new UtilsException("Utils.01", e);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Transforms the given name to the name to use when transforming into
   * an XML signature DN.
   * @param name the certificate name to transform
   * @return a name that is transformed into RFC 2253 form
   */
  public static String name2XMLSignatureDNameString(Name name) {
    try
    {
      String dName = name.getRFC2253String();

      StringBuffer buffer = new StringBuffer(dName.length());

      for (int i=0; i<dName.length(); i++) {
        // Only a backslash followed by a letter or digit is a hex escape. Other escapes, such as
        // "\,", are copied character by character.
        if (((dName.charAt(i)) == '\\') &&
          (Character.isLetterOrDigit(dName.charAt(i+1))))
        {
          // An escape starting with 0, 1 or 2 is an ASCII byte (below 0x30) and is kept as the
          // three characters "\XX".
          if ((dName.charAt(i+1) == '0') ||
              (dName.charAt(i+1) == '1') ||
              (dName.charAt(i+1) == '2'))
          {
            buffer.append(dName.substring(i, i+3));
            i+=2;
          }
          else
          {
            // collect a sequence of hex escaped UTF-8 bytes and decode it
            StringBuffer sequenceBuffer = new StringBuffer();
            // Other escapes are collected as a run of UTF-8 bytes and decoded together, so
            // multi-byte characters come out as one char.
            while((dName.charAt(i) == '\\') &&
                  Character.isLetterOrDigit(dName.charAt(i+1))) {
              if ((dName.charAt(i+1) == '0') ||
                  (dName.charAt(i+1) == '1') ||
                  (dName.charAt(i+1) == '2'))
              {
                // reached end of sequence ie... ")\\"
                break;
              }
              else
              {
                sequenceBuffer.append(dName.substring(i, i+3));
                i+=3;
              }
              if (i >= dName.length())
              {
                break;
              }
            }
            // Steps back one because the for loop adds one, and i already points past the run.
            i--;
            buffer.append(UTF8String.getStringFromUTF8Encoding(
                                       Util.toByteArray(sequenceBuffer.toString())));
         }
        }
        else
        {
          buffer.append(dName.charAt(i));
        }
      }
      // An escaped trailing space is written as "\20" instead of "\ ".
      if (buffer.toString().endsWith("\\ "))
      {
        // replace "\ " at the end with '\\20'
        buffer = new StringBuffer(buffer.substring(0,buffer.length()-2)+"\\20");
      }
     return buffer.toString();
    }
    catch (Exception e)
    {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Transforms the given name String in an XML signature DN form into a proper
   * iaik.asn1.structures.Name object.
   */
  public static Name xMLSignatureDNameString2Name(String xMLSignatureDNameString)
    throws RFC2253NameParserException {
    // Leading and trailing whitespace is removed before RFC 2253 parsing.
    xMLSignatureDNameString = xMLSignatureDNameString.trim();
    RFC2253NameParser nameParser = new RFC2253NameParser(xMLSignatureDNameString);
    Name name = nameParser.parse();
    return name;
  }
}
