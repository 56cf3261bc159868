#!/bin/sh
# Stand-in for the stats server's format-file endpoint (.../formatfile/serverformatfile?product_id=11):
# python3's http.server serves this folder on 127.0.0.1 (port: first argument, 8081 by default).
cd "$(dirname "$0")" && exec python3 -m http.server "${1:-8081}" --bind 127.0.0.1
