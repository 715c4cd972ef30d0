/* Reader engine for reflowable books. EpubWebView.generatePage pastes this file into the reader
 * page and then sets Tbx.componentIds, Tbx.highlights and, when stored, Tbx.weights,
 * Tbx.initialLocus and Tbx.initialFontScale. Each spine item is shown in #readerFrame and cut into
 * pages of the frame's size with CSS columns; every page shown is reported to window.syvozo (the
 * EpubWebView bridge). Only the book's own files are loaded. */
var Tbx = {componentIds: [], highlights: [], weights: null, initialLocus: null, initialFontScale: 1};
(function (T) {
	var XHTML = 'http://www.w3.org/1999/xhtml', GAP = 40, EPS = 1e-6;
	var frame = null, comp = -1, ready = false, page = 1, count = 1, step = 1;
	var cum = [0], total = 1, last = {comp: -1, pct: 0}, loadSeq = 0, pendingId = null;
	var fontScale = 1, night = false, loaded = false, sel = null, resizeTimer = null;
	var bridge = function () { return window.syvozo; };
	function error(id, msg) { bridge().onRequestError(id, msg); }
	function doc() { return frame.contentDocument; }

	T.onBodyLoad = function (iframe) {
		frame = iframe;
		fontScale = T.initialFontScale || 1;
		bridge().onEvent('loading', 2);
		var n = T.componentIds.length;
		if (T.weights && T.weights.length === n) return start(T.weights);
		bridge().onWeights(null);
		bridge().onEvent('processing', 3);
		measure(0, [], function (w) { bridge().onWeights(w.join(',')); start(w); });
	};

	// Chapter weight: its text length, plus a share for each picture, read with the book's own URL.
	function measure(i, w, done) {
		if (i === T.componentIds.length) return done(w);
		var x = new XMLHttpRequest();
		x.onloadend = function () {
			var d = new DOMParser().parseFromString(x.responseText || '', 'text/html');
			var text = (d.body ? d.body.textContent : '').replace(/\s+/g, ' ');
			w.push(Math.max(1, text.length + 300 * d.querySelectorAll('img,svg,image').length));
			measure(i + 1, w, done);
		};
		x.open('GET', T.componentIds[i]);
		x.send();
	}

	function start(w) {
		cum = [0];
		for (var i = 0; i < w.length; i++) cum.push(cum[i] + (+w[i] || 1));
		total = cum[w.length] || 1;
		var l = T.initialLocus;
		go(l && l.compIndex < w.length ? {compIndex: l.compIndex, percent: l.percent} : {compIndex: 0}, -1);
	}

	function absolute(url) {
		var a = document.createElement('a');
		a.href = url;
		return a.href;
	}

	function urlIndex(u) {
		for (var i = 0; i < T.componentIds.length; i++) if (absolute(T.componentIds[i]).split('#')[0] === u) return i;
		return -1;
	}

	// Shows the place t names ({compIndex, percent, page, pagesBack} / {percent} / {url}).
	function go(t, id) {
		var i = t.compIndex, pct = t.percent, hash = null, n = T.componentIds.length;
		if (t.url != null) {
			var u = absolute(t.url).split('#');
			hash = u[1] ? decodeURIComponent(u[1]) : null;
			i = urlIndex(u[0]);
		} else if (i == null && pct != null) { // a fraction of the whole book, by the weights
			var x = Math.min(Math.max(pct, 0), 1) * total;
			for (i = 0; i < n - 1 && cum[i + 1] <= x; i++);
			pct = (x - cum[i]) / (cum[i + 1] - cum[i]);
		}
		if (!(i >= 0 && i < n)) return error(id, 'No such location: ' + JSON.stringify(t));
		var place = function () {
			show(t.page != null ? t.page : t.pagesBack != null ? count + 1 - Math.abs(t.pagesBack)
				: hash != null ? pageOf(doc().getElementById(hash)) : pct != null ? Math.floor(pct * count + EPS) + 1 : 1, id);
		};
		if (i === comp && ready) { layout(); place(); } else load(i, place, id);
	}

	function load(i, then, id) {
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
			then();
		};
		frame.src = T.componentIds[i];
	}

	// Links inside the book move the reader; the chapter never navigates by itself.
	function onLink(e) {
		for (var a = e.target; a && !(a.href && a.getAttribute('href')); a = a.parentNode);
		if (!a || /^https?:/i.test(a.href)) return;
		e.preventDefault();
		go({url: a.href}, 0);
	}

	function css() {
		var W = frame.clientWidth, H = frame.clientHeight;
		var cols = (!window.forceSingleColumn && W > H) ? 2 : 1, gap = cols > 1 ? GAP : 0;
		step = W + gap;
		return 'html{height:' + H + 'px !important;width:' + W + 'px !important;margin:0 !important;padding:0 !important;'
			+ 'overflow:hidden !important;column-count:' + cols + ' !important;column-gap:' + gap + 'px !important;'
			+ '-webkit-column-count:' + cols + ' !important;-webkit-column-gap:' + gap + 'px !important;'
			+ 'column-fill:auto !important;font-size:' + (fontScale * 100) + '% !important;}'
			+ 'img,svg,video{max-width:100% !important;max-height:' + H + 'px !important;object-fit:contain;break-inside:avoid;}'
			+ '.tbxHl{background:rgba(255,210,0,0.45);}'
			+ (night ? 'html{color:#ddd !important;background:transparent !important;}'
				+ 'body,body *{color:inherit !important;background-color:transparent !important;}' : '');
	}

	// Lays the chapter out in columns at the current size and font, and counts its pages.
	function layout() {
		var r = doc().documentElement;
		doc().getElementById('tbxStyle').textContent = css();
		r.style.webkitTransform = r.style.transform = 'none';
		var cols = Math.round((r.scrollWidth + step - frame.clientWidth) / step * 1000) / 1000;
		count = Math.max(1, Math.ceil(cols));
	}

	function pageOf(el) {
		return el ? Math.floor((el.getBoundingClientRect().left + 1) / step) + 1 : 1;
	}

	function show(p, id) {
		page = Math.max(1, Math.min(count, p || 1));
		var r = doc().documentElement.style;
		r.webkitTransform = r.transform = 'translateX(' + (-(page - 1) * step) + 'px)';
		if (sel) T.clearSelection();
		var top = (page - 1) / count, bottom = page / count, w = cum[comp + 1] - cum[comp];
		bridge().onPageFlip(last.comp, last.pct, (cum[comp] + top * w) / total, (cum[comp] + bottom * w) / total,
			top, bottom, page, count, comp, id);
		last = {comp: comp, pct: top};
		if (!loaded) { loaded = true; bridge().onEvent('loaded', 4); }
	}

	T.moveTo = function (t, id) {
		if (!frame || (t.direction && !ready)) return error(id, 'Not ready');
		if (!t.direction) return go(t, id);
		var p = page + t.direction, n = T.componentIds.length;
		if (p >= 1 && p <= count) return show(p, id);
		if (t.direction > 0) return comp + 1 < n ? go({compIndex: comp + 1, page: 1}, id) : error(id, 'End of book');
		return comp > 0 ? go({compIndex: comp - 1, pagesBack: 1}, id) : error(id, 'Start of book');
	};

	T.setFontScale = function (scale, locus) {
		fontScale = scale;
		if (comp >= 0) go(locus || {compIndex: comp, percent: (page - 1) / count}, -2);
	};

	// The view's size changes: lay out again once the page has its new size, keeping the place.
	function relayout() {
		clearTimeout(resizeTimer);
		resizeTimer = setTimeout(function () {
			if (ready) go({compIndex: comp, percent: (page - 1) / count}, -3);
		}, 250);
	}
	T.prepareToResize = function (w, h) { relayout(); };
	window.addEventListener('resize', relayout);

	T.blurText = function (blur) {
		var f = document.getElementById('readerFrame');
		if (f) f.style.filter = blur ? 'blur(6px)' : '';
	};

	T.setNightMode = function (on) {
		night = on;
		if (ready) doc().getElementById('tbxStyle').textContent = css();
	};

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
