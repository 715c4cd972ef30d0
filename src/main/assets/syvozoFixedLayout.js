/* Reader engine for fixed-layout books. EpubWebView.generatePage pastes this file into the reader
 * page and then sets Tbx.componentIds, Tbx.highlights and, when stored, Tbx.weights and
 * Tbx.initialLocus. Each spine item is one page, shown in #readerFrame scaled to fit it (its size
 * from its viewport meta tag); every page shown is reported to window.syvozo (the EpubWebView
 * bridge). Only the book's own files are loaded. */
var Tbx = {componentIds: [], highlights: [], weights: null, initialLocus: null, initialFontScale: 1};
(function (T) {
	var XHTML = 'http://www.w3.org/1999/xhtml';
	var frame = null, comp = -1, ready = false, cum = [0], total = 1, last = {comp: -1, pct: 0};
	var loadSeq = 0, pendingId = null, loaded = false, sel = null, resizeTimer = null;
	var bridge = function () { return window.syvozo; };
	function error(id, msg) { bridge().onRequestError(id, msg); }
	function doc() { return frame.contentDocument; }

	T.onBodyLoad = function (iframe) {
		frame = iframe;
		var n = T.componentIds.length, w = T.weights;
		bridge().onEvent('loading', 2);
		if (!w || w.length !== n) { // every page weighs the same
			w = T.componentIds.map(function () { return 1; });
			bridge().onWeights(null);
			bridge().onWeights(w.join(','));
		}
		for (var i = 0; i < n; i++) cum.push(cum[i] + (+w[i] || 1));
		total = cum[n] || 1;
		var l = T.initialLocus;
		go({compIndex: l && l.compIndex < n ? l.compIndex : 0}, -1);
	};

	function absolute(url) {
		var a = document.createElement('a');
		a.href = url;
		return a.href;
	}

	function urlIndex(u) {
		for (var i = 0; i < T.componentIds.length; i++) if (absolute(T.componentIds[i]).split('#')[0] === u) return i;
		return -1;
	}

	// Shows the page t names ({compIndex, ...} / {percent} / {url}): one page per spine item.
	function go(t, id) {
		var i = t.compIndex, n = T.componentIds.length;
		if (t.url != null) i = urlIndex(absolute(t.url).split('#')[0]);
		else if (i == null && t.percent != null) {
			var x = Math.min(Math.max(t.percent, 0), 1) * total;
			for (i = 0; i < n - 1 && cum[i + 1] <= x; i++);
		}
		if (!(i >= 0 && i < n)) return error(id, 'No such location: ' + JSON.stringify(t));
		if (i === comp && ready) { layout(); show(id); } else load(i, id);
	}

	function load(i, id) {
		var seq = ++loadSeq;
		if (pendingId != null) error(pendingId, 'Superseded');
		pendingId = id;
		ready = false;
		frame.onload = function () {
			if (seq !== loadSeq) return;
			frame.onload = null;
			pendingId = null;
			comp = i;
			if (!doc() || !doc().documentElement) return error(id, 'Cannot load ' + T.componentIds[i]);
			var s = doc().createElementNS(XHTML, 'style');
			s.id = 'tbxStyle';
			(doc().head || doc().documentElement).appendChild(s);
			(T.highlights[i] || []).forEach(function (h) {
				try { mark(rangeAt(+h.fromNode, +h.toNode)); } catch (e) { bridge().onLog('Bad highlight ' + e, true); }
			});
			doc().addEventListener('click', onLink, true);
			ready = true;
			layout();
			show(id);
		};
		frame.src = T.componentIds[i];
	}

	// Links inside the book move the reader; the page never navigates by itself.
	function onLink(e) {
		for (var a = e.target; a && !(a.href && a.getAttribute('href')); a = a.parentNode);
		if (!a || /^https?:/i.test(a.href)) return;
		e.preventDefault();
		go({url: a.href}, 0);
	}

	// Scales the page to fit the frame, centred; its size comes from <meta name="viewport">.
	function layout() {
		var r = doc().documentElement, st = doc().getElementById('tbxStyle'), W = frame.clientWidth, H = frame.clientHeight;
		var m = doc().querySelector('meta[name="viewport"]'), c = m ? m.getAttribute('content') : '';
		var vw = +(/width\s*=\s*(\d+)/.exec(c) || [])[1], vh = +(/height\s*=\s*(\d+)/.exec(c) || [])[1];
		if (!vw || !vh) {
			st.textContent = 'html{overflow:hidden !important;}';
			vw = r.scrollWidth;
			vh = r.scrollHeight;
		}
		var k = Math.min(W / vw, H / vh);
		var fit = 'translate(' + (W - vw * k) / 2 + 'px,' + (H - vh * k) / 2 + 'px) scale(' + k + ')';
		st.textContent = 'html{overflow:hidden !important;width:' + vw + 'px !important;height:' + vh + 'px !important;'
			+ '-webkit-transform-origin:0 0;transform-origin:0 0;-webkit-transform:' + fit + ';transform:' + fit + ';}'
			+ '.tbxHl{background:rgba(255,210,0,0.45);}';
	}

	function show(id) {
		if (sel) T.clearSelection();
		bridge().onPageFlip(last.comp, last.pct, cum[comp] / total, cum[comp + 1] / total, 0, 1, 1, 1, comp, id);
		last = {comp: comp, pct: 0};
		if (!loaded) { loaded = true; bridge().onEvent('loaded', 4); }
	}

	T.moveTo = function (t, id) {
		if (!frame || (t.direction && !ready)) return error(id, 'Not ready');
		if (!t.direction) return go(t, id);
		var i = comp + t.direction;
		return i >= 0 && i < T.componentIds.length ? go({compIndex: i}, id) : error(id, t.direction > 0 ? 'End of book' : 'Start of book');
	};

	// Fixed pages keep their own type size; the call is answered with the same page.
	T.setFontScale = function (scale, locus) {
		if (comp >= 0) go({compIndex: locus ? locus.compIndex : comp}, -2);
	};

	// The view's size changes: fit the page again once the frame has its new size.
	function relayout() {
		clearTimeout(resizeTimer);
		resizeTimer = setTimeout(function () { if (ready) go({compIndex: comp}, -3); }, 250);
	}
	T.prepareToResize = function (w, h) { relayout(); };
	window.addEventListener('resize', relayout);

	T.blurText = function (blur) {
		var f = document.getElementById('readerFrame');
		if (f) f.style.filter = blur ? 'blur(6px)' : '';
	};

	// Fixed pages keep their own colours (the reader offers no night theme for them).
	T.setNightMode = function (on) {};

	// ---- selection: points are relative to #readerPadding, where the frame sits at (0,0) ----
	function caret(x, y) {
		var r = ready && doc().caretRangeFromPoint(x, y);
		return r && r.startContainer.nodeType === 3 ? r : null;
	}

	T.setSelectionStart = function (x, y) {
		var c = caret(x, y);
		if (c && sel) sel.setStart(c.startContainer, c.startOffset);
		else if (c) { // select the word under the point
			var t = c.startContainer, s = c.startOffset, e = s, word = /[^\s.,;:!?"“”«»()\[\]]/;
			while (s > 0 && word.test(t.data[s - 1])) s--;
			while (e < t.length && word.test(t.data[e])) e++;
			sel = doc().createRange();
			sel.setStart(t, s);
			sel.setEnd(t, e);
		}
		paint();
	};

	T.setSelectionEnd = function (x, y) {
		var c = caret(x, y);
		if (c && sel) sel.setEnd(c.startContainer, c.startOffset);
		paint();
	};

	function paint() {
		if (!ready) return;
		var s = doc().getSelection();
		s.removeAllRanges();
		if (!sel || sel.collapsed) return bridge().onSelectionRangeChanged(false, 0, 0, 0, 0);
		s.addRange(sel);
		var rs = sel.getClientRects(), a = rs[0], b = rs[rs.length - 1];
		bridge().onSelectionRangeChanged(true, Math.round(a.left), Math.round(a.top), Math.round(b.right), Math.round(b.bottom));
	}

	T.clearSelection = function () {
		sel = null;
		paint();
	};

	// A place in the chapter is told as the count of text characters before it.
	function offsetOf(node, offset) {
		var r = doc().createRange();
		r.setStart(doc().body, 0);
		r.setEnd(node, offset);
		return String(r.toString().length);
	}

	function rangeAt(from, to) {
		var w = doc().createTreeWalker(doc().body, NodeFilter.SHOW_TEXT), r = doc().createRange(), at = 0, t;
		while ((t = w.nextNode())) {
			if (from >= at && from <= at + t.length) { r.setStart(t, from - at); from = -1; }
			if (to >= at && to <= at + t.length) { r.setEnd(t, to - at); break; }
			at += t.length;
		}
		return r;
	}

	T.requestSelectedTextInfo = function () {
		if (sel && !sel.collapsed) {
			bridge().onTextSelected(sel.toString(), offsetOf(sel.startContainer, sel.startOffset),
				offsetOf(sel.endContainer, sel.endOffset));
		}
	};

	// Wraps the text of a range in highlight spans.
	function mark(r) {
		var root = r.commonAncestorContainer, nodes = [], t;
		var w = doc().createTreeWalker(root, NodeFilter.SHOW_TEXT);
		if (root.nodeType === 3) nodes.push(root);
		while ((t = w.nextNode())) if (r.intersectsNode(t)) nodes.push(t);
		nodes.forEach(function (t) {
			if (t === r.endContainer && r.endOffset < t.length) t.splitText(r.endOffset);
			if (t === r.startContainer && r.startOffset > 0) t = t.splitText(r.startOffset);
			if (!/\S/.test(t.data)) return;
			var span = doc().createElementNS(XHTML, 'span');
			span.className = 'tbxHl';
			t.parentNode.insertBefore(span, t);
			span.appendChild(t);
		});
	}

	T.highlightSelection = function () {
		if (sel && !sel.collapsed) mark(sel);
		T.clearSelection();
	};
})(Tbx);
