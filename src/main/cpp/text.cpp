#include "text.h"

namespace belvonor {

namespace {

const char32_t REPLACEMENT = 0xFFFD;

// Decodes the character at text[i] and moves i past it. ok is false for an invalid sequence,
// in which case one byte is consumed.
char32_t decodeOne(const std::string& text, size_t& i, bool& ok) {
  unsigned char b = text[i];
  ok = true;
  if (b < 0x80) {
    ++i;
    return b;
  }
  int extra;
  char32_t c;
  char32_t min;
  if ((b & 0xE0) == 0xC0) {
    extra = 1, c = b & 0x1F, min = 0x80;
  } else if ((b & 0xF0) == 0xE0) {
    extra = 2, c = b & 0x0F, min = 0x800;
  } else if ((b & 0xF8) == 0xF0) {
    extra = 3, c = b & 0x07, min = 0x10000;
  } else {
    ok = false;
    ++i;
    return REPLACEMENT;
  }
  if (i + extra >= text.size()) {
    ok = false;
    ++i;
    return REPLACEMENT;
  }
  for (int k = 1; k <= extra; ++k) {
    unsigned char cont = text[i + k];
    if ((cont & 0xC0) != 0x80) {
      ok = false;
      ++i;
      return REPLACEMENT;
    }
    c = (c << 6) | (cont & 0x3F);
  }
  if (c < min || c > 0x10FFFF || (c >= 0xD800 && c <= 0xDFFF)) {
    ok = false;
    ++i;
    return REPLACEMENT;
  }
  i += extra + 1;
  return c;
}

void appendUtf8(std::string& out, char32_t c) {
  if (c < 0x80) {
    out += static_cast<char>(c);
  } else if (c < 0x800) {
    out += static_cast<char>(0xC0 | (c >> 6));
    out += static_cast<char>(0x80 | (c & 0x3F));
  } else if (c < 0x10000) {
    out += static_cast<char>(0xE0 | (c >> 12));
    out += static_cast<char>(0x80 | ((c >> 6) & 0x3F));
    out += static_cast<char>(0x80 | (c & 0x3F));
  } else {
    out += static_cast<char>(0xF0 | (c >> 18));
    out += static_cast<char>(0x80 | ((c >> 12) & 0x3F));
    out += static_cast<char>(0x80 | ((c >> 6) & 0x3F));
    out += static_cast<char>(0x80 | (c & 0x3F));
  }
}

bool between(char32_t c, char32_t lo, char32_t hi) { return c >= lo && c <= hi; }

}  // namespace

std::u32string toU32(const std::string& utf8) {
  std::u32string out;
  bool ok;
  for (size_t i = 0; i < utf8.size();)
    out += decodeOne(utf8, i, ok);
  return out;
}

std::string toUtf8(const std::u32string& text) {
  std::string out;
  for (char32_t c : text)
    appendUtf8(out, c);
  return out;
}

bool isValidUtf8(const std::string& utf8) {
  bool ok = true;
  for (size_t i = 0; i < utf8.size() && ok;)
    decodeOne(utf8, i, ok);
  return ok;
}

std::u16string toU16(const std::string& utf8) {
  std::u16string out;
  for (char32_t c : toU32(utf8)) {
    if (c < 0x10000) {
      out += static_cast<char16_t>(c);
    } else {
      c -= 0x10000;
      out += static_cast<char16_t>(0xD800 + (c >> 10));
      out += static_cast<char16_t>(0xDC00 + (c & 0x3FF));
    }
  }
  return out;
}

std::string utf16ToUtf8(const char16_t* text, size_t length) {
  std::string out;
  for (size_t i = 0; i < length; ++i) {
    char32_t c = text[i];
    if (between(c, 0xD800, 0xDBFF) && i + 1 < length && between(text[i + 1], 0xDC00, 0xDFFF)) {
      c = 0x10000 + ((c - 0xD800) << 10) + (text[i + 1] - 0xDC00);
      ++i;
    } else if (between(c, 0xD800, 0xDFFF)) {
      c = REPLACEMENT;
    }
    appendUtf8(out, c);
  }
  return out;
}

char32_t toLower(char32_t c) {
  if (between(c, 'A', 'Z')) return c + 32;
  if (c < 0xC0) return c;
  if (between(c, 0xC0, 0xDE) && c != 0xD7) return c + 32;
  // Latin Extended-A: mostly upper/lower pairs; U+0130/U+0131 (dotted/dotless i) are left alone.
  if ((between(c, 0x100, 0x12F) || between(c, 0x132, 0x137) || between(c, 0x14A, 0x177)) &&
      c % 2 == 0)
    return c + 1;
  if ((between(c, 0x139, 0x148) || between(c, 0x179, 0x17E)) && c % 2 == 1) return c + 1;
  if (c == 0x178) return 0xFF;
  // Greek
  if (between(c, 0x391, 0x3A9) && c != 0x3A2) return c + 32;
  if (c == 0x386) return 0x3AC;
  if (between(c, 0x388, 0x38A)) return c + 37;
  if (c == 0x38C) return 0x3CC;
  if (c == 0x38E || c == 0x38F) return c + 63;
  // Cyrillic
  if (between(c, 0x400, 0x40F)) return c + 80;
  if (between(c, 0x410, 0x42F)) return c + 32;
  // Latin Extended Additional (Vietnamese and others)
  if ((between(c, 0x1E00, 0x1E95) || between(c, 0x1EA0, 0x1EFF)) && c % 2 == 0) return c + 1;
  return c;
}

char32_t toUpper(char32_t c) {
  if (between(c, 'a', 'z')) return c - 32;
  if (c < 0xE0) return c;
  if (between(c, 0xE0, 0xFE) && c != 0xF7) return c - 32;
  if (c == 0xFF) return 0x178;
  if ((between(c, 0x101, 0x12F) || between(c, 0x133, 0x137) || between(c, 0x14B, 0x177)) &&
      c % 2 == 1)
    return c - 1;
  if ((between(c, 0x13A, 0x148) || between(c, 0x17A, 0x17E)) && c % 2 == 0) return c - 1;
  if (between(c, 0x3B1, 0x3C9) && c != 0x3C2) return c - 32;
  if (c == 0x3AC) return 0x386;
  if (between(c, 0x3AD, 0x3AF)) return c - 37;
  if (c == 0x3CC) return 0x38C;
  if (c == 0x3CD || c == 0x3CE) return c - 63;
  if (between(c, 0x430, 0x44F)) return c - 32;
  if (between(c, 0x450, 0x45F)) return c - 80;
  if ((between(c, 0x1E01, 0x1E95) || between(c, 0x1EA1, 0x1EFF)) && c % 2 == 1) return c - 1;
  return c;
}

std::u32string fold(const std::u32string& text) {
  std::u32string out = text;
  for (char32_t& c : out)
    c = toLower(c);
  return out;
}

bool isLetter(char32_t c) {
  if (between(c, 'A', 'Z') || between(c, 'a', 'z')) return true;
  if (between(c, 0xC0, 0x1FFF)) return c != 0xD7 && c != 0xF7;
  if (between(c, 0x2C00, 0xFDFF)) return !between(c, 0x3000, 0x303F);
  return between(c, 0x20000, 0x3FFFF);
}

bool isDigit(char32_t c) { return between(c, '0', '9'); }

int utf16Length(const std::u32string& text, size_t count) {
  int units = 0;
  for (size_t i = 0; i < count && i < text.size(); ++i)
    units += text[i] >= 0x10000 ? 2 : 1;
  return units;
}

}  // namespace belvonor
