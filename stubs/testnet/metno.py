"""Stand-in for MET Norway's forecast service (api.met.no, locationforecast 2.0 compact), written from what
weather/MetClient sends and weather/MetWeather reads: a GeoJSON point for the coordinates asked with hourly
`properties.timeseries` (instant details, next_1/6/12_hours summaries and precipitation) from the current hour on,
`meta.updated_at`, and the Expires and Last-Modified headers MetClient caches by (304 on If-Modified-Since).
The numbers are made from the coordinates and the hour (no real weather is to be had here).
"""
import email.utils, math, time
from datetime import datetime, timezone
from testnet import route

ISSUED = {}  # (lat, lon) -> when that point's forecast was "issued" (a new one each half hour)
SYMBOLS = ["clearsky", "fair", "partlycloudy", "cloudy", "lightrain", "rain", "lightrainshowers"]


def iso(t):
    return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def point(lat, lon, t):
    hour = t / 3600.0
    temp = round(15 - abs(lat) / 4 + 6 * math.sin((hour % 24 - 9) / 24 * 2 * math.pi) + (lon % 7) / 7, 1)
    sym = SYMBOLS[int(abs(lat * 3 + lon + hour)) % len(SYMBOLS)]
    rain = 0.0 if sym in ("clearsky", "fair", "partlycloudy", "cloudy") else round((abs(lat + hour) % 3) / 2, 1)
    day = "_day" if 6 <= datetime.fromtimestamp(t, timezone.utc).hour < 20 else "_night"
    summary = lambda s: {"symbol_code": s + ("" if s in ("cloudy", "lightrain", "rain") else day)}
    return {
        "time": iso(t),
        "data": {
            "instant": {"details": {
                "air_pressure_at_sea_level": round(1013 + 8 * math.cos(hour / 17), 1),
                "air_temperature": temp,
                "cloud_area_fraction": round(50 + 50 * math.sin(hour / 5 + lat), 1),
                "relative_humidity": round(70 + 20 * math.sin(hour / 7 + lon), 1),
                "wind_from_direction": round((lat * 10 + lon * 5 + hour * 15) % 360, 1),
                "wind_speed": round(3 + 2 * abs(math.sin(hour / 3 + lat)), 1),
            }},
            "next_1_hours": {"summary": summary(sym), "details": {"precipitation_amount": rain}},
            "next_6_hours": {"summary": summary(sym), "details": {"precipitation_amount": round(rain * 4, 1)}},
            "next_12_hours": {"summary": summary(sym), "details": {}},
        },
    }


@route("api.met.no", "GET", r"/weatherapi/locationforecast/2\.0/compact")
def compact(req):
    if not req.headers.get("User-Agent"):
        return 403, "A User-Agent naming the application is required."
    try:
        lat, lon = float(req.query["lat"]), float(req.query["lon"])
    except (KeyError, ValueError):
        return 400, "lat and lon are required."
    if not (-90 <= lat <= 90 and -180 <= lon <= 180):
        return 400, "lat or lon out of range."
    now = time.time()
    issued = ISSUED.get((lat, lon))
    if issued is None or now - issued >= 1800:
        issued = ISSUED[(lat, lon)] = now
    headers = {
        "Expires": email.utils.formatdate(issued + 1800, usegmt=True),
        "Last-Modified": email.utils.formatdate(issued, usegmt=True),
    }
    since = email.utils.parsedate_to_datetime(req.headers["If-Modified-Since"]).timestamp() \
        if req.headers.get("If-Modified-Since") else None
    if since is not None and since >= int(issued):
        return 304, b"", headers
    start = int(issued // 3600 * 3600)
    doc = {
        "type": "Feature",
        "geometry": {"type": "Point", "coordinates": [lon, lat, 0]},
        "properties": {
            "meta": {"updated_at": iso(issued), "units": {"air_temperature": "celsius", "wind_speed": "m/s",
                                                          "precipitation_amount": "mm"}},
            "timeseries": [point(lat, lon, start + h * 3600) for h in range(49)],
        },
    }
    return 200, doc, headers
