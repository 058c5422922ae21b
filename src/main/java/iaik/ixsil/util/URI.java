package iaik.ixsil.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.exceptions.UtilsException;

////////////////////////////////////////////////////////////////////////
/**
 * Utility class for decomposing URIs.
 */
public class URI
{
  /**
   * The reference part in the URI	
   */
  protected String reference_;
  /**
   * The query part in the URI	
   */
  protected String query_;
  /**
   * The path part in the URI	
   */
  protected String path_;
  /**
   * The authority part in the URI	
   */
  protected String authority_;
  /**
   * The scheme part in the URI	
   */
  protected String scheme_ = null;

  /**
   *  Allowed character within URI fragment
   */
  protected final static String REFERENCE_CHARS_ =
    "abcdefghijklmnopqrstuvwxyz"
    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    + "1234567890"
    /*  mark*/ + "-_.!~*'()"
    /* reserved*/ + ";/?:@&=+$,"
    ;

  /**
   *  Allowed character within URI query
   */
  protected final static String QUERY_CHARS_ =
    "abcdefghijklmnopqrstuvwxyz"
    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    + "1234567890"
    + "-_.!~*'()"
    + ";/?:@&=+$,"
    ;

  /**
   *  Allowed character within URI path
   */
  protected final static String PATH_CHARS_ =
    "abcdefghijklmnopqrstuvwxyz"
    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    + "1234567890"
    + "-_.!~*'()"
    + ";/:@&=+$,"
    ;

  /**
   *  Allowed character within URI authority
   */
  protected final static String AUTHORITY_CHARS_ =
    "abcdefghijklmnopqrstuvwxyz"
    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    + "1234567890"
    + "-_.!~*'()"
    + ";:@&=+$,"
    ;

  /**
   *  Allowed character within URI scheme
   */
  protected final static String SCHEME_CHARS_ =
    "abcdefghijklmnopqrstuvwxyz"
    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    + "1234567890"
    + "-_.!~*'()"
    + "+-."
    ;

  /**
   * Reserved chars.
   */
  protected final static String RESERVED_ = ";/?:@&=+$,";
  /**
   * These are the unreserved characters; every *_CHARS_ set above includes them plus the
   * delimiters legal in its own component.
   */
  protected final static String UNRESERVED_ =
                  "abcdefghijklmnopqrstuvwxyz"
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                + "1234567890"
                + "-_.!~*'()";


  ////////////////////////////////////////////////////////////////////////////
  /**
   * Parse out a component of this URI starting at the given index.
   * @param uri the uri string that should be parsed
   * @param fromIndex from which index in the given string it should be parsed
   * @param allowedChars contains the allowed characters in the given URI
   *        part.
   * @return the longest run of allowed characters (or '%') starting at
   *         fromIndex
   */
  protected String parseComponent(String uri, int fromIndex, String allowedChars)
  {
    Utils.checkArgForNull(uri, "uri");
    // fromIndex may equal uri.length(); that position yields an empty component.
    Utils.checkArgForCondition("fromIndex", (fromIndex < 0 || fromIndex > uri.length()));
    Utils.checkArgForNull(allowedChars, "allowedChars");

    // '%' is always accepted, so escape sequences stay part of the component.
    allowedChars = allowedChars+"%";

    // parse out part in parentheses of uri starting at fromIndex position
    int i = fromIndex;

    // Stops at the first character not allowed, returning "" if the character at fromIndex already
    // fails.
    while((i < uri.length()) && (allowedChars.indexOf(uri.charAt(i)) != -1))
    {
      i++;
    }

    return uri.substring(fromIndex, i);
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Unescape a given string.
   * @param escaped escaped string to unescape.
   * @return unscaped string.
   */
  protected String unescape(String escaped)
  {
    Utils.checkArgForNull(escaped, "escaped");

    StringBuffer unescaped = new StringBuffer(escaped.length());

    for (int i=0; i<escaped.length(); i++)
    {
      char ch = escaped.charAt(i);
      if (ch=='%')
      {
        // unescape next 2 chars
        int b1 = Integer.parseInt(escaped.substring(i+1, i+3), 16);
        int b2 = 0;
        int b3 = 0;
        // A lead byte of the form 1110xxxx consumes three escapes (9 chars; i moves 8 plus the
        // loop's ++). For example, %E2%82%AC gives (2<<12)+(2<<6)+0x2C = U+20AC.
        if ((b1 & 0xe0) == 0xe0)
        {
          // 3 byte encoding
          b2 = Integer.parseInt(escaped.substring(i+4, i+6), 16);
          b3 = Integer.parseInt(escaped.substring(i+7, i+9), 16);
          // collect to char (assuming UTF-8 encoding)
          char ch2 = (char) (((b1 & 0xf) << 12) + ((b2 & 0x3f) << 6) + (b3 & 0x3f));
          unescaped.append(ch2);
          i = i+8;
        }
        else if ((b1 & 0xc0) == 0xc0)
        {
          // 2 byte encoding
          b2 = Integer.parseInt(escaped.substring(i+4, i+6), 16);
          // collect to char (assuming UTF-8 encoding)
          char ch2 = (char) (((b1 & 0x1f) << 6) + (b2 & 0x3f));
          unescaped.append(ch2);
          i = i+5;
        }
        // 1 byte encoding
        else if ((b1 & 0x80) != 0x00)
        {
          throw new IXSILRuntimeException("IXSILRuntime.01");
        }
        else
        {
          unescaped.append((char) b1);
          i = i+2;
        }
      }
      else
      {
        unescaped.append(ch);
      }
    }

    return unescaped.toString();
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Escape the given string. A '%' is kept as it is.
   * @param original string that should be escaped.
   * @param allowedChars all chars that are allowed as part of the string.
   * @return the escaped string.
   */
  protected String escape(String original, String allowedChars)
  {
    Utils.checkArgForNull(original, "original");
    Utils.checkArgForNull(allowedChars, "allowedChars");

    StringBuffer buffer = new StringBuffer();

    byte[] originalBytes = null;
    try
    {
      // Bytes are taken as UTF-8, which matches the decoding assumed in unescape().
      originalBytes = original.getBytes("UTF8");
    }
    catch (Exception e)
    {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }

    for (int i=0; i<originalBytes.length; i++)
    {
      int value = originalBytes[i] & 0xff;
      // Any byte of 128 or above is always escaped, even if allowedChars contained the character.
      if ((value < 128) && (allowedChars.indexOf((char)value) != -1))
      {
        buffer.append((char) value);
      }
      else
      {
        buffer.append('%');
        // A '%' byte emits only '%', so existing escapes in the input survive unchanged instead of
        // becoming %25.
        if (value != 0x25)
        {
          // Pads to two hex digits, so 0x0A becomes "%0a". toHexString produces lowercase digits.
          if (value < 0x10)
          {
            buffer.append('0');
          }
          buffer.append(Integer.toHexString(value));
        }
      }
    }

    return buffer.toString();
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return whether this URI specifies a scheme
   */
  public boolean isAbsolute()
  {
    return scheme_ != null;
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the fragment unescaped
   */
  public String getReferenceUnescaped()
  {
    return reference_ == null ? null : unescape(reference_);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the fragment
   */
  public String getReference()
  {
    return reference_;
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the query unescaped
   */
  public String getQueryUnescaped()
  {
    return query_ == null ? null : unescape(query_);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the query (will not be unescaped)
   */
  public String getQuery()
  {
    return query_;
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the path unescaped
   */
  public String getPathUnescaped()
  {
    return path_ == null ? null : unescape(path_);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the path (will not be unescaped)
   */
  public String getPath()
  {
    return path_;
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the authority unescaped
   */
  public String getAuthorityUnescaped()
  {
    return authority_ == null ? null : unescape(authority_);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the authority (will not be unescaped)
   */
  public String getAuthority()
  {
    return authority_;
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the scheme unescaped
   */
  public String getSchemeUnescaped()
  {
    return scheme_ == null ? null : unescape(scheme_);
  }
  
  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return the scheme (will not be unescaped)
   */
  public String getScheme()
  {
    return scheme_;
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return whether this URI is reference, that is, only contains a reference
   *         part.
   */
  public boolean isReference()
  {
    // Only the string constructor sets path_ to "" when no path is present. A URI built from
    // components with a null path is neither a reference nor empty.
    return (scheme_ == null && 
            authority_ == null &&
            "".equals(path_) &&
            query_ == null &&
            reference_ != null);
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * @return whether this URI is empty.
   */
  public boolean isEmpty()
  {
    return (scheme_ == null && 
            authority_ == null &&
            "".equals(path_) &&
            query_ == null &&
            reference_ == null);
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Render as escaped string.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();

    if (scheme_ != null)
    {
      buffer.append(scheme_+":");
    }

    if (authority_ != null)
    {
      buffer.append("//"+authority_);
    }

    if (path_ != null)
    {
      buffer.append(path_);
    }

    if (query_ != null)
    {
      buffer.append("?"+query_);
    }

    if (reference_ != null)
    {
      buffer.append("#"+reference_);
    }

    return buffer.toString();
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Render as escaped string but without fragment (or anchor).
   */
  public String getURIWithoutReference()
  {
    StringBuffer buffer = new StringBuffer();

    if (scheme_ != null)
    {
      buffer.append(scheme_+":");
    }

    if (authority_ != null)
    {
      buffer.append("//"+authority_);
    }

    if (path_ != null)
    {
      buffer.append(path_);
    }

    if (query_ != null)
    {
      buffer.append("?"+query_);
    }

    return buffer.toString();
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * @pre uri != null
   */
  public URI( String uri )
         throws URIException
  {
    authority_ = null;
    path_      = null;
    query_     = null;
    reference_ = null;

    int i = 0;
    Utils.checkArgForNull(uri, "uri");

    // Scheme characters also occur in paths, so the text is parsed as a scheme first and rolled
    // back below when no ':' follows.
    scheme_ = parseComponent(uri, i, SCHEME_CHARS_);
    i      += scheme_.length();
    if(scheme_.length() == 0)
    {
      // Text that starts with ':' has an empty scheme and is rejected.
      if(i < uri.length() && uri.charAt(i) == ':')
      {
        Object[] args = {uri};
        throw new URIException("URI.01", args);
      }
      scheme_ = null;
    }
    else if(i == uri.length() || uri.charAt(i) != ':')
    {
      scheme_ = null;
      // There was no ':', so this was not a scheme; the whole string is re-parsed from the start
      // as authority, path and so on.
      i      = 0;
    }
    else
    {
      i++;
    }

    if((i <= uri.length() - 2) && uri.substring(i, i+2).equals("//"))
    {
      i           += 2;
      authority_ = parseComponent(uri,i,AUTHORITY_CHARS_);
      i += authority_.length();
    }

    // path_ is always non-null after this constructor, possibly "".
    path_ = parseComponent(uri,i,PATH_CHARS_);
    i += path_.length();
    if((i <= uri.length() - 1) && uri.substring(i, i+1).equals("?"))
    {
      i++;
      query_ = parseComponent(uri,i,QUERY_CHARS_);
      i += query_.length();
    }

    if((i <= uri.length() - 1) && uri.substring(i, i+1).equals("#"))
    {
      i++;
      reference_  = parseComponent(uri,i,REFERENCE_CHARS_);
      i += reference_.length();
    }

    // Any character left over, such as a space or a second '#', makes the string invalid.
    if(i < uri.length())
    {
      Object[] args = {uri};
      throw new URIException("URI.01", args);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Creates the URI from its components.
   * @param scheme the scheme part without '://' or ':'.
   * @param authority the host and port part (e.g. www.host.example:80).
   * @param path the path part (e.g. /home/index.html)
   * @param query the query part (e.g. a=b)
   * @param reference the fragment or anchor part (e.g. 5)
   */
  public URI(String scheme, String authority, String path, String query, String reference)
  {
    // Every component that is given is escaped with its own allowed set, while null components
    // stay null.
    authority_ = null;
    path_      = null;
    query_     = null;
    reference_ = null;
    if (scheme != null)
    {
      scheme_ = escape(scheme, SCHEME_CHARS_);
    }
    if (authority != null)
    {
      authority_ = escape(authority, AUTHORITY_CHARS_);
    }
    if (path != null)
    {
      path_ = escape(path, PATH_CHARS_);
    }
    if (query != null)
    {
      query_ = escape(query, QUERY_CHARS_);
    }
    if (reference != null)
    {
      reference_ = escape(reference, REFERENCE_CHARS_);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  /**
   * Absolutize a given uri according its context.
   * @param context context to resolve the candidate against.
   * @param candidate candidate to resolve.
   * @return the resolved URI.
   */
  public static URI absolutizeURI(URI context, URI candidate)
    throws URIException
  {
    Utils.checkArgForNull(context, "base");
    Utils.checkArgForNull(candidate, "candidate");

    // A re-parsed copy, so changing ret below does not alter the candidate.
    URI ret = new URI(candidate.toString());

    boolean path = false;
    // This holds only for component-built URIs, because the string constructor always sets path_.
    // The result keeps only the fragment.
    if (candidate.scheme_ == null &&
        candidate.authority_ == null &&
        candidate.path_ == null &&
        candidate.query_ == null)
    {
      // candidate is a reference URI
      return new URI(null, null, null, null, ret.reference_);
    }

    if (candidate.scheme_ != null)
    {
      // scheme is given, so absolutization is already done
      return ret;
    }

    // complete scheme part with one from the context
    ret.scheme_ = context.scheme_;

    // if authority is given, the path is kept as it is; otherwise the
    // authority of the context is copied.
    if (candidate.authority_ != null)
    {
      // With an authority present, the candidate's path is used without being resolved against the
      // context.
      path = true;
    }
    else
    {
      ret.authority_ = context.authority_;
    }

    // A path that is already absolute (leading '/') is kept as it is.
    if (!path && "".equals(candidate.path_) && candidate.query_ == null)
    {
      // same-document reference: the document of the context is kept
      ret.path_ = context.path_;
      ret.query_ = context.query_;
    }
    else if (!path && candidate.path_ != null && !candidate.path_.startsWith("/"))
    {
      // absolutize path of the candidate, if necessary only
      try
      {
        // context.path_ includes the last segment, which absolutizePath drops before appending the
        // candidate path.
        ret.path_ = Utils.absolutizePath(context.path_, candidate.path_, '/');
      }
      catch (UtilsException e)
      {
        throw new URIException("URI.02", e);
      }

      // Forces a leading '/' unless the scheme starts with "jar"; without scheme and authority the
      // path stays relative.
      if (!(ret.path_.startsWith("/")) && (ret.scheme_ == null ? ret.authority_ != null : !(ret.scheme_.startsWith("jar"))))
      {
        ret.path_ = "/"+ret.path_;
      }
    }

    return ret;
  }
}
