# Stand-in for the rule-set and country-database download servers (and a mirror in front of them), loaded
# by account_server.py: serves the <tag>.srs files of the --rulesets folder, a catalog listing them, and the
# --mmdb country database.
import os

from account_server import STATE, Raw, fail, route

def ruleset_tags():
    return sorted(f[:-4] for f in os.listdir(STATE["rulesets"]) if f.endswith(".srs"))

def serve_file(path):
    if not os.path.isfile(path):
        return fail("not found", 404)
    with open(path, "rb") as f:
        return Raw(200, f.read())

@route("GET", "/rule-set/{kind}/{file}")
def rule_set(req):
    return serve_file(os.path.join(STATE["rulesets"], os.path.basename(req.params["file"])))

# A mirror takes the original URL after its own prefix: /mirror-proxy/http://host/rule-set/geoip/geoip-cn.srs
@route("GET", "/mirror-proxy/{url:.*}")
def mirror(req):
    return serve_file(os.path.join(STATE["rulesets"], os.path.basename(req.params["url"])))

@route("GET", "/rule-set/ruleset-catalog.json")
def catalog(req):
    tags = ruleset_tags()
    return 200, {kind: {"tags": [t for t in tags if t.startswith(kind + "-")]} for kind in ("geoip", "geosite")}

@route("GET", "/geo/country.mmdb")
def country_db(req):
    return serve_file(STATE["mmdb"])
