// The .fxpn dictionary format: UTF-8 text, lines ending "\n", fields separated by one TAB.
//
//   FXPN<TAB>1                             header: format name and version, always line 1
//   T<TAB>tick                             learned-word counter (optional, default 0)
//   W<TAB>word<TAB>weight<TAB>tick          a word or phrase, its weight and last-use tick
//   A<TAB>abbrev<TAB>word                   an abbreviation linked to a word
//   P<TAB>previous word<TAB>word<TAB>weight a context pair
//
// Empty lines are ignored; any other line is malformed. Weights are plain decimals ("3",
// "2.5"), ticks whole numbers. An A line whose word has no W line adds the word with weight 0
// and tick 0, so the link is kept. When a word has several W lines, the last one counts.
// Previous words of pairs are kept in lower case.

#include <cmath>
#include <cstdio>

#include "engine.h"
#include "text.h"

namespace belvonor {

namespace {

const char* const HEADER = "FXPN\t1";

std::vector<std::string> split(const std::string& line, char separator) {
  std::vector<std::string> fields;
  size_t start = 0;
  while (true) {
    size_t end = line.find(separator, start);
    if (end == std::string::npos) {
      fields.push_back(line.substr(start));
      return fields;
    }
    fields.push_back(line.substr(start, end - start));
    start = end + 1;
  }
}

bool allDigits(const std::string& s) {
  if (s.empty()) return false;
  for (char c : s)
    if (c < '0' || c > '9') return false;
  return true;
}

bool parseTick(const std::string& s, long long& out) {
  if (!allDigits(s) || s.size() > 18) return false;
  out = 0;
  for (char c : s)
    out = out * 10 + (c - '0');
  return true;
}

// Parsed by hand so the C locale's decimal separator does not matter.
bool parseWeight(const std::string& s, double& out) {
  size_t dot = s.find('.');
  std::string whole = s.substr(0, dot);
  std::string fraction = dot == std::string::npos ? "" : s.substr(dot + 1);
  if (!allDigits(whole) || whole.size() > 15) return false;
  if (dot != std::string::npos && !allDigits(fraction)) return false;
  out = 0;
  for (char c : whole)
    out = out * 10 + (c - '0');
  double scale = 0.1;
  for (char c : fraction) {
    out += (c - '0') * scale;
    scale /= 10;
  }
  return true;
}

}  // namespace

std::string formatNumber(double value) {
  if (!(value > 0)) return "0";
  if (value > 1e14) value = 1e14;
  long long scaled = std::llround(value * 10000);
  std::string out = std::to_string(scaled / 10000);
  int fraction = static_cast<int>(scaled % 10000);
  if (fraction != 0) {
    char digits[8];
    std::snprintf(digits, sizeof digits, "%04d", fraction);
    std::string f = digits;
    while (f.back() == '0')
      f.pop_back();
    out += "." + f;
  }
  return out;
}

Dict parseDict(const char* data, size_t length, const std::string& label) {
  std::string text(data, length);
  size_t lineNo = 0;
  auto fail = [&](const std::string& why) {
    std::string where = lineNo > 0 ? label + ":" + std::to_string(lineNo) : label;
    throw Error(where + ": malformed dictionary: " + why);
  };
  if (!isValidUtf8(text)) fail("not valid UTF-8");

  Dict dict;
  std::vector<std::pair<std::string, std::string>> links;
  size_t pos = 0;
  while (pos < text.size()) {
    size_t end = text.find('\n', pos);
    if (end == std::string::npos) end = text.size();
    std::string line = text.substr(pos, end - pos);
    pos = end + 1;
    ++lineNo;
    if (lineNo == 1) {
      if (line != HEADER) fail("the first line must be FXPN<TAB>1");
      continue;
    }
    if (line.empty()) continue;

    std::vector<std::string> f = split(line, '\t');
    const std::string& kind = f[0];
    if (kind == "T" && f.size() == 2) {
      if (!parseTick(f[1], dict.tick)) fail("bad tick");
    } else if (kind == "W" && f.size() == 4) {
      WordEntry entry;
      if (f[1].empty()) fail("empty word");
      if (!parseWeight(f[2], entry.weight)) fail("bad weight");
      if (!parseTick(f[3], entry.tick)) fail("bad tick");
      entry.folded = fold(toU32(f[1]));
      dict.words[f[1]] = entry;
    } else if (kind == "A" && f.size() == 3) {
      if (f[1].empty() || f[2].empty()) fail("empty abbreviation or word");
      links.emplace_back(f[1], f[2]);
    } else if (kind == "P" && f.size() == 4) {
      double weight;
      if (f[1].empty() || f[2].empty()) fail("empty word in pair");
      if (!parseWeight(f[3], weight)) fail("bad weight");
      dict.pairs[toUtf8(fold(toU32(f[1])))][f[2]] += weight;
    } else {
      fail("unknown line or wrong number of fields");
    }
  }
  if (lineNo == 0) fail("empty file");

  for (const auto& link : links) {
    dict.abbrevs[link.first].insert(link.second);
    if (dict.words.count(link.second) == 0) {
      WordEntry entry;
      entry.folded = fold(toU32(link.second));
      dict.words[link.second] = entry;
    }
  }
  return dict;
}

std::string formatDict(const Dict& dict) {
  std::string out = std::string(HEADER) + "\n";
  out += "T\t" + std::to_string(dict.tick) + "\n";
  for (const auto& w : dict.words)
    out += "W\t" + w.first + "\t" + formatNumber(w.second.weight) + "\t" +
           std::to_string(w.second.tick) + "\n";
  for (const auto& a : dict.abbrevs)
    for (const std::string& word : a.second)
      out += "A\t" + a.first + "\t" + word + "\n";
  for (const auto& p : dict.pairs)
    for (const auto& next : p.second)
      out += "P\t" + p.first + "\t" + next.first + "\t" + formatNumber(next.second) + "\n";
  return out;
}

}  // namespace belvonor
