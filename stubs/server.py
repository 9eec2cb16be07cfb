#!/usr/bin/env python3
"""A replacement for the Subsonic-style server the app talks to, for the app's tests and for
starting the app by hand. It is not the real server: it serves only the calls the app makes, from
the small library in library.json beside it, with audio (WAV tones) and covers (PNG) it makes.

    python3 stubs/server.py --port 0 --state DIR

binds 127.0.0.1 (port 0 picks a free one) and prints "PORT <n>" once listening. The mutable state
(device keys, stars, playlists, plays, EQs, lyric offsets and reports, info asks) is kept in
DIR/state.json, which starts from library.json's "state".
"""
import argparse, array, json, math, os, random, re, socket, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, urlsplit

LIB = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "library.json"), encoding="utf-8"))
ARTISTS = {a["id"]: a for a in LIB["artists"]}
ALBUMS, SONGS = {}, {}
for al in LIB["albums"]:
    ALBUMS[al["id"]] = al
    for n, s in enumerate(al["songs"], 1):
        s.setdefault("track", n)
        s["albumId"] = al["id"]
        SONGS[s["id"]] = s
RATE = 22050  # mono 16-bit PCM
GARBAGE = b"not audio: this song's file is damaged\n" * 64
LOCK = threading.RLock()
ACTIVE = {}  # device key -> streams in progress
CACHE = {}   # song id -> WAV bytes
ST, STATE_FILE = {}, ""


class Fail(Exception):
    def __init__(self, code, message, http=None):
        super().__init__(message)
        self.code, self.message, self.http = code, message, http


def save():
    with open(STATE_FILE + ".tmp", "w", encoding="utf-8") as f:
        json.dump(ST, f, indent=1)
    os.replace(STATE_FILE + ".tmp", STATE_FILE)


def now_iso(t=None):
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(time.time() if t is None else t))


def one(p, name, default=None):
    v = p.get(name)
    if v:
        return v[0]
    if default is None:
        raise Fail(10, f"Required parameter is missing: {name}")
    return default


def num(p, name, default=None):
    try:
        return int(one(p, name, default))
    except ValueError:
        raise Fail(0, f"Not a number: {name}")


def find(table, p, what, name="id"):
    i = one(p, name)
    if i not in table:
        raise Fail(70, f"{what} not found: {i}")
    return table[i]


def genre(s):
    return s.get("genre") or ALBUMS[s["albumId"]]["genre"]


def starred(o, i):
    if i in ST["stars"]:
        o["starred"] = ST["stars"][i]
    return o


def plays(ids):
    return sum(1 for x in ST["plays"] if x["id"] in ids)


def artist_json(a):
    count = sum(1 for al in ALBUMS.values() if al["artistId"] == a["id"])
    return starred({"id": a["id"], "name": a["name"], "albumCount": count, "coverArt": a["coverArt"]}, a["id"])


def album_json(al):
    return starred({"id": al["id"], "name": al["name"], "artist": ARTISTS[al["artistId"]]["name"],
                    "artistId": al["artistId"], "coverArt": al["coverArt"], "songCount": len(al["songs"]),
                    "duration": sum(s["duration"] for s in al["songs"]), "year": al["year"], "genre": al["genre"],
                    "created": al["created"], "playCount": plays({s["id"] for s in al["songs"]})}, al["id"])


def song_json(s):
    al = ALBUMS[s["albumId"]]
    ar = ARTISTS[al["artistId"]]
    o = {"id": s["id"], "parent": al["id"], "isDir": False, "title": s["title"], "album": al["name"],
         "artist": ar["name"], "track": s["track"], "year": al["year"], "genre": genre(s), "coverArt": al["coverArt"],
         "size": len(GARBAGE) if s.get("broken") else 44 + 2 * RATE * s["duration"], "contentType": "audio/wav",
         "suffix": "wav", "duration": s["duration"], "bitRate": RATE * 16 // 1000,
         "path": f"{ar['name']}/{al['name']}/{s['track']:02d} {s['title']}.wav", "playCount": plays({s["id"]}),
         "albumId": al["id"], "artistId": ar["id"], "type": "music"}
    if "replayGain" in s:
        o["replayGain"] = s["replayGain"]
    return starred(o, s["id"])


def wav(s):
    if s.get("broken"):
        return GARBAGE
    if s["id"] not in CACHE:
        n, w, fade = RATE * s["duration"], 2 * math.pi * s["hz"] / RATE, RATE // 50
        a = array.array("h", (int(9000 * math.sin(w * i) * min(1, i / fade, (n - i) / fade)) for i in range(n)))
        if sys.byteorder == "big":
            a.byteswap()
        CACHE[s["id"]] = struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + 2 * n, b"WAVE", b"fmt ", 16, 1, 1, RATE,
                                     2 * RATE, 2, 16, b"data", 2 * n) + a.tobytes()
    return CACHE[s["id"]]


def png(cover, size):
    c = zlib.crc32(cover.encode())
    rgb = bytes(64 + (c >> k & 255) * 3 // 4 for k in (16, 8, 0))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\0" + rgb * size) * size, 9)) + chunk(b"IEND", b""))


def lyrics(s):
    if not s.get("lrc") or s["id"] in ST["lyricReports"]:
        return []
    timed, plain, offset = [], [], 0
    for raw in s["lrc"].splitlines():
        m = re.match(r"\s*\[offset:\s*([+-]?\d+)\]", raw)
        if m:
            offset = int(m.group(1))
            continue
        stamps = re.findall(r"\[(\d+):(\d+(?:\.\d+)?)\]", raw)
        text = re.sub(r"\[[^\]]*\]", "", raw).strip()
        timed += [{"start": round((int(mm) * 60 + float(ss)) * 1000), "value": text} for mm, ss in stamps]
        if not stamps and text:
            plain.append({"value": text})
    user = ST["lyricOffsets"].get(s["id"], 0)
    return [{"displayArtist": song_json(s)["artist"], "displayTitle": s["title"], "lang": "eng",
             "synced": bool(timed), "offset": offset + user, "brampUserOffset": user,
             "brampSource": s.get("lyricsSource", "lrclib"),
             "line": sorted(timed, key=lambda x: x["start"]) if timed else plain}]


def playlist_json(i, entries=False):
    pl = ST["playlists"][i]
    songs = [SONGS[x] for x in pl["songs"]]
    o = {"id": i, "name": pl["name"], "owner": "test", "public": False, "songCount": len(songs),
         "duration": sum(s["duration"] for s in songs), "created": pl["created"], "changed": pl["changed"]}
    if songs:
        o["coverArt"] = ALBUMS[songs[0]["albumId"]]["coverArt"]
    if entries:
        o["entry"] = [song_json(s) for s in songs]
    return o


def song_ids(p, name):
    for i in p.get(name, []):
        if i not in SONGS:
            raise Fail(70, f"Song not found: {i}")
    return p.get(name, [])


# The endpoints: each takes the parameters (name -> list of values) and the device key, and gives
# the fields to add to an ok reply; stream and getCoverArt answer for themselves and give None.

def get_artists(p, key):
    index = {}
    for a in sorted(ARTISTS.values(), key=lambda a: a["name"].lower()):
        letter = a["name"][0].upper()
        index.setdefault(letter if letter.isalpha() else "#", []).append(artist_json(a))
    return {"artists": {"ignoredArticles": "The", "index": [{"name": k, "artist": v} for k, v in index.items()]}}


def get_artist(p, key):
    a = find(ARTISTS, p, "Artist")
    albums = sorted((al for al in ALBUMS.values() if al["artistId"] == a["id"]), key=lambda al: al["year"])
    return {"artist": dict(artist_json(a), album=[album_json(al) for al in albums])}


def get_album(p, key):
    al = find(ALBUMS, p, "Album")
    return {"album": dict(album_json(al), song=[song_json(s) for s in al["songs"]])}


def get_album_list2(p, key):
    kind, size, offset = one(p, "type"), min(num(p, "size", "10"), 500), num(p, "offset", "0")
    albums = sorted(ALBUMS.values(), key=lambda al: al["name"].lower())
    if kind == "newest":
        albums.sort(key=lambda al: al["created"], reverse=True)
    elif kind in ("recent", "frequent"):
        last, count = {}, {}
        for x in ST["plays"]:
            a = SONGS[x["id"]]["albumId"]
            last[a], count[a] = max(last.get(a, 0), x["time"]), count.get(a, 0) + 1
        albums = sorted((al for al in albums if al["id"] in last),
                        key=lambda al: -(last if kind == "recent" else count)[al["id"]])
    elif kind == "random":
        random.shuffle(albums)
    elif kind == "starred":
        albums = [al for al in albums if al["id"] in ST["stars"]]
    elif kind != "alphabeticalByName":
        raise Fail(0, f"Unknown list type: {kind}")
    return {"albumList2": {"album": [album_json(al) for al in albums[offset:offset + size]]}}


def search3(p, key):
    q = one(p, "query", "").strip().strip('"').lower()

    def pick(kind, items, text, make):
        hits = [x for x in items if q in text(x).lower()]
        offset = num(p, kind + "Offset", "0")
        return [make(x) for x in hits[offset:offset + num(p, kind + "Count", "20")]]
    return {"searchResult3": {
        "artist": pick("artist", ARTISTS.values(), lambda a: a["name"], artist_json),
        "album": pick("album", ALBUMS.values(), lambda al: al["name"], album_json),
        "song": pick("song", SONGS.values(), lambda s: s["title"], song_json)}}


def get_song(p, key):
    return {"song": song_json(find(SONGS, p, "Song"))}


def get_starred2(p, key):
    return {"starred2": {"artist": [artist_json(a) for a in ARTISTS.values() if a["id"] in ST["stars"]],
                         "album": [album_json(al) for al in ALBUMS.values() if al["id"] in ST["stars"]],
                         "song": [song_json(s) for s in SONGS.values() if s["id"] in ST["stars"]]}}


def star(on):
    def handle(p, key):
        ids = p.get("id", []) + p.get("albumId", []) + p.get("artistId", [])
        if not ids:
            raise Fail(10, "Required parameter is missing: id")
        for i in ids:
            if i not in SONGS and i not in ALBUMS and i not in ARTISTS:
                raise Fail(70, f"Not found: {i}")
        for i in ids:
            if on:
                ST["stars"][i] = now_iso()
            else:
                ST["stars"].pop(i, None)
        save()
        return {}
    return handle


def scrobble(p, key):
    ids = p.get("id") or [one(p, "id")]
    times = p.get("time", [])
    for n, i in enumerate(ids):
        find(SONGS, {"id": [i]}, "Song")
        at = int(times[n]) if n < len(times) else int(time.time() * 1000)
        if one(p, "submission", "true") == "false":
            ST["nowPlaying"][key] = {"id": i, "time": at}
        else:
            ST["plays"].append({"id": i, "time": at})
    save()
    return {}


def get_playlists(p, key):
    return {"playlists": {"playlist": [playlist_json(i) for i in ST["playlists"]]}}


def get_playlist(p, key):
    find(ST["playlists"], p, "Playlist")
    return {"playlist": playlist_json(one(p, "id"), True)}


def create_playlist(p, key):
    name, songs = one(p, "name"), song_ids(p, "songId")
    i = f"p{ST['nextPlaylist']}"
    ST["nextPlaylist"] += 1
    ST["playlists"][i] = {"name": name, "songs": list(songs), "created": now_iso(), "changed": now_iso()}
    save()
    return {"playlist": playlist_json(i, True)}


def update_playlist(p, key):
    pl = find(ST["playlists"], p, "Playlist", "playlistId")
    add, songs = song_ids(p, "songIdToAdd"), list(pl["songs"])
    for n in sorted({num({"n": [x]}, "n") for x in p.get("songIndexToRemove", [])}, reverse=True):
        if not 0 <= n < len(songs):
            raise Fail(70, f"No entry at index {n}")
        del songs[n]
    pl.update(songs=songs + add, changed=now_iso())
    pl["name"] = one(p, "name", pl["name"])
    save()
    return {}


def delete_playlist(p, key):
    find(ST["playlists"], p, "Playlist")
    del ST["playlists"][one(p, "id")]
    save()
    return {}


def set_song_eq(p, key):
    s = find(SONGS, p, "Song")
    try:
        eq = json.loads(one(p, "eq"))
        gains = [float(g) for g in eq["gainsDb"]]
        stored = {"preampDb": float(eq.get("preampDb", 0)), "gainsDb": gains}
        assert len(gains) == 10
    except (ValueError, KeyError, TypeError, AssertionError):
        raise Fail(0, "eq must be JSON with ten gainsDb")
    if eq.get("preset"):
        stored["preset"] = str(eq["preset"])
    ST["eqs"][s["id"]] = stored
    save()
    return {}


def get_song_eq(p, key):
    s = find(SONGS, p, "Song")
    if s["id"] in ST["eqs"]:
        return {"songEq": dict(ST["eqs"][s["id"]], source="yours", songs=1)}
    near = [e for i, e in ST["eqs"].items() if genre(SONGS[i]) == genre(s)]
    if not near:
        return {}
    eq = {"preampDb": round(sum(e["preampDb"] for e in near) / len(near), 2),
          "gainsDb": [round(sum(e["gainsDb"][b] for e in near) / len(near), 2) for b in range(10)],
          "source": "learned", "songs": len(near)}
    presets = {e.get("preset") for e in near}
    if len(presets) == 1 and None not in presets:
        eq["preset"] = presets.pop()
    return {"songEq": eq}


def clear_song_eqs(p, key):
    n = len(ST["eqs"])
    ST["eqs"].clear()
    save()
    return {"cleared": n}


def get_lyrics(p, key):
    return {"lyricsList": {"structuredLyrics": lyrics(find(SONGS, p, "Song"))}}


def set_lyrics_offset(p, key):
    s = find(SONGS, p, "Song")
    ST["lyricOffsets"][s["id"]] = num(p, "offset")
    save()
    return {}


def report_lyrics(p, key):
    s = find(SONGS, p, "Song")
    if s["id"] not in ST["lyricReports"]:
        ST["lyricReports"].append(s["id"])
        save()
    return {}


def get_song_info(p, key):
    s = find(SONGS, p, "Song")
    first = s["id"] not in ST["infoAsked"]
    if first:
        ST["infoAsked"].append(s["id"])
        save()
    if s.get("infoProblem"):
        return {"songInfo": {}, "pending": first, "problem": s["infoProblem"]}
    ar = ARTISTS[ALBUMS[s["albumId"]]["artistId"]]
    info = {"artist": dict(ar["info"], name=ar["name"])} if "info" in ar else {}
    if "info" in s and not first:
        info["song"] = s["info"]
    return {"songInfo": info, "pending": first}


def get_similar_songs(p, key):
    s, count = find(SONGS, p, "Song"), num(p, "count", "50")
    artist = ALBUMS[s["albumId"]]["artistId"]
    same = [x for x in SONGS.values() if x is not s and genre(x) == genre(s)]
    same += [x for x in SONGS.values() if x is not s and x not in same and ALBUMS[x["albumId"]]["artistId"] == artist]
    return {"similarSongs": {"song": [song_json(x) for x in same[:count]]}}


def stream(h, p, key):
    s = find(SONGS, p, "Song")
    with LOCK:
        busy = sorted({ST["keys"].get(k, k) for k, n in ACTIVE.items() if n and k != key})
        if busy:
            return h.reply({"status": "failed", "error": {"code": 0, "message": f"Already playing on {', '.join(busy)}."}},
                           429, {"x-bramp-playing-on": ",".join(quote(d) for d in busy)})
        ACTIVE[key] = ACTIVE.get(key, 0) + 1
    try:
        data = wav(s)
        start, end, status = 0, len(data) - 1, 200
        rng = re.fullmatch(r"bytes=(\d*)-(\d*)", h.headers.get("Range", "").strip())
        if rng and rng.group(1) + rng.group(2):
            a, b = rng.groups()
            start, end = (int(a), min(int(b or end), end)) if a else (max(0, len(data) - int(b)), end)
            if start > end:
                return h.send_bytes(b"", "audio/wav", 416, {"Content-Range": f"bytes */{len(data)}"})
            status = 206
        extra = {"Accept-Ranges": "bytes"}
        if status == 206:
            extra["Content-Range"] = f"bytes {start}-{end}/{len(data)}"
        # A small send buffer, so the stream stays open (in progress) while its reader holds back.
        h.connection.setsockopt(socket.SOL_SOCKET, socket.SO_SNDBUF, 16384)
        h.send_bytes(data[start:end + 1], "audio/wav", status, extra)
    finally:
        with LOCK:
            ACTIVE[key] -= 1


def get_cover_art(h, p, key):
    cover = one(p, "id")
    known = {x["coverArt"] for x in list(ARTISTS.values()) + list(ALBUMS.values())}
    if cover in SONGS:
        cover = ALBUMS[SONGS[cover]["albumId"]]["coverArt"]
    elif cover in ALBUMS or cover in ARTISTS:
        cover = (ALBUMS.get(cover) or ARTISTS.get(cover))["coverArt"]
    elif cover not in known:
        raise Fail(70, f"Cover art not found: {cover}")
    h.send_bytes(png(cover, max(16, min(num(p, "size", "300"), 600))), "image/png")


METHODS = {
    "ping": lambda p, key: {}, "getArtists": get_artists, "getArtist": get_artist, "getAlbum": get_album,
    "getAlbumList2": get_album_list2, "search3": search3, "getSong": get_song, "getStarred2": get_starred2,
    "star": star(True), "unstar": star(False), "scrobble": scrobble, "getPlaylists": get_playlists,
    "getPlaylist": get_playlist, "createPlaylist": create_playlist, "updatePlaylist": update_playlist,
    "deletePlaylist": delete_playlist, "setSongEq": set_song_eq, "getSongEq": get_song_eq,
    "clearSongEqs": clear_song_eqs, "getLyricsBySongId": get_lyrics, "setLyricsOffset": set_lyrics_offset,
    "reportLyrics": report_lyrics, "getSongInfo": get_song_info, "getSimilarSongs": get_similar_songs,
}
RAW = {"stream": stream, "getCoverArt": get_cover_art}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.rest(urlsplit(self.path).query)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        query = urlsplit(self.path).query
        self.rest(f"{query}&{body}" if query else body)

    def send_bytes(self, data, kind, status=200, headers=None):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        for i in range(0, len(data), 16384):
            self.wfile.write(data[i:i + 16384])

    def reply(self, fields, status=200, headers=None):
        body = {"status": "ok", "version": "1.16.1", "type": "stub-server", "serverVersion": "0.1",
                "openSubsonic": True}
        body.update(fields)
        self.send_bytes(json.dumps({"subsonic-response": body}).encode(), "application/json; charset=utf-8",
                        status, headers)

    def rest(self, query):
        name = urlsplit(self.path).path.rpartition("/rest/")[2].removesuffix(".view")
        p = {}
        for k, v in parse_qsl(query, keep_blank_values=True):
            p.setdefault(k, []).append(v)
        raw = name in RAW
        try:
            if not urlsplit(self.path).path.startswith("/rest/") or not (name in METHODS or raw):
                raise Fail(0, f"Unknown method: {name}", 404)
            key = one(p, "apiKey", "")
            with LOCK:
                if key not in ST["keys"]:
                    raise Fail(10 if not key else 44, "Required parameter is missing: apiKey" if not key
                               else "Invalid API key", 401)
            one(p, "v"), one(p, "c")
            if raw:
                RAW[name](self, p, key)
            else:
                with LOCK:
                    fields = METHODS[name](p, key)
                self.reply(fields)
        except Fail as e:
            # Binary endpoints fail with an HTTP status too; the others, as Subsonic does, with 200.
            self.reply({"status": "failed", "error": {"code": e.code, "message": e.message}},
                       (e.http or 404) if raw else 404 if e.http == 404 else 200)
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True


def main():
    global ST, STATE_FILE
    ap = argparse.ArgumentParser(description="Replacement Subsonic-style server for the app's tests.")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--state", required=True, help="folder for state.json")
    args = ap.parse_args()
    os.makedirs(args.state, exist_ok=True)
    STATE_FILE = os.path.join(args.state, "state.json")
    ST = json.loads(json.dumps(LIB["state"]))
    if os.path.exists(STATE_FILE):
        with open(STATE_FILE, encoding="utf-8") as f:
            ST.update(json.load(f))
    save()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"PORT {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
