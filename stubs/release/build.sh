#!/bin/bash
# Builds what the release stub (server.py) serves to the app's local runtime installer, under
# stubs/release/build (git-ignored):
#   rootfs.tar.gz  a Linux root filesystem made on this machine from Debian packages: busybox-static
#                  (/bin/busybox and its applet links: sh, ls, cat, kill ...) and the loader and
#                  shared libraries of libc6, which the opencode binary links against; plus /tmp,
#                  /root, /workspace, /usr/local/bin and the /etc files a shell and a server need.
#   opencode       the OpenCode binary of this machine's architecture, from the npm install of the
#                  pinned OpenCode server in stubs/opencode (its platform package's bin/opencode).
# Usage: stubs/release/build.sh [--if-absent]   (OPENCODE_BIN=path picks another opencode binary)
set -euo pipefail
cd "$(dirname "$0")"
out=build
if [ "${1:-}" = "--if-absent" ] && [ -s $out/rootfs.tar.gz ] && [ -x $out/opencode ]; then exit 0; fi

case "$(uname -m)" in
  x86_64) npm_arch=x64 ;;
  aarch64) npm_arch=arm64 ;;
  *) echo "unsupported architecture $(uname -m)" >&2; exit 1 ;;
esac
bin=${OPENCODE_BIN:-../opencode/node_modules/opencode-linux-$npm_arch/bin/opencode}
if [ ! -x "$bin" ] && [ -z "${OPENCODE_BIN:-}" ]; then
  ../opencode/install.sh --if-absent
  [ -x "$bin" ] || bin=../opencode/node_modules/opencode-linux-$npm_arch-baseline/bin/opencode
fi
[ -x "$bin" ] || { echo "no opencode binary at $bin" >&2; exit 1; }

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
(cd "$work" && { apt-get download busybox-static libc6 >/dev/null 2>&1 ||
  { apt-get update -qq && apt-get download busybox-static libc6 >/dev/null 2>&1; }; })
mkdir -p "$work/deb" "$work/rootfs"
for deb in "$work"/*.deb; do dpkg-deb -x "$deb" "$work/deb"; done

root=$work/rootfs
mkdir -p "$root"/{bin,sbin,usr/bin,usr/sbin,usr/local/bin,etc,root,tmp,workspace,dev,proc,sys}
chmod 1777 "$root/tmp"
cp -a "$work/deb/lib" "$root/"
[ -e "$work/deb/lib64" ] && cp -a "$work/deb/lib64" "$root/"
cp "$work/deb/bin/busybox" "$root/bin/busybox"
for applet in $("$root/bin/busybox" --list-full); do
  [ -e "$root/$applet" ] || ln -s /bin/busybox "$root/$applet"
done
cat > "$root/etc/passwd" <<'EOF'
root:x:0:0:root:/root:/bin/sh
nobody:x:65534:65534:nobody:/nonexistent:/bin/false
EOF
printf 'root:x:0:\nnogroup:x:65534:\n' > "$root/etc/group"
printf '127.0.0.1 localhost\n::1 localhost\n' > "$root/etc/hosts"
printf 'nameserver 127.0.0.1\n' > "$root/etc/resolv.conf"
printf 'export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin\n' > "$root/etc/profile"
printf 'ID=andcode-stub\nNAME="AndCode stub rootfs (Debian busybox-static + libc6)"\nVERSION_ID=1\n' > "$root/etc/os-release"

mkdir -p $out
rm -f $out/rootfs.tar.gz $out/opencode
tar -C "$root" --owner=0 --group=0 --numeric-owner -czf $out/rootfs.tar.gz .
cp "$bin" $out/opencode
chmod 755 $out/opencode
echo "built $PWD/$out: rootfs.tar.gz ($(du -h $out/rootfs.tar.gz | cut -f1)), opencode $("$out/opencode" --version)"
