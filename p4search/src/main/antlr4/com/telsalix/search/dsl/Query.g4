/*
 * P4 Search DSL.
 *
 * A query is a list of terms such as `keyword: value`. A term may be prefixed with `+` (must match),
 * `-` (must not match) and `=` (case-sensitive); unprefixed terms are optional (at least one must match).
 *
 *   +user: bruno -ext: png date: 2024/01/01..2024/12/31
 *   change: 100-200   rev: head   size: 1MB..   date: pastMonth   depotPath: //depot/main/...
 *
 * Ranges are `from..to` or `from-to`; `from..` is open ended, and dates and sizes also take `..to`.
 * Dates are yyyy/MM/dd[:HH:mm:ss] (GMT) or pastDay/pastWeek/pastMonth/pastYear; sizes take units (10k, 1.5MB, 2GiB);
 * a revision or change may be `latest`/`head`; depot paths take `...` and `*`. Keywords are case-insensitive.
 * QueryLexer and QueryParser are generated at build time (antlr4-maven-plugin); the listener is committed.
 */
grammar Query;

options { caseInsensitive = true; }

query           : terms* EOF ;

terms           : (must | not)? caseSensitive? term ;

term            : text | model | detected | tag | ext | description | depotPath | fileName
                | date | size | user | revision | change | content ;

model           : K_MODEL modelType ;
modelType       : token ;
text            : K_TEXT wild_value ;
depotPath       : K_DEPOT_PATH p4path ;
fileName        : K_FILE_NAME wild_value ;
p4path          : DSLASH pathPart (SLASH pathPart)* SLASH? | quoted_string ;
detected        : K_DETECTED value ;
tag             : K_TAG value ;
ext             : K_EXT value ;
description     : K_DESCRIPTION value ;

date            : K_DATE (fromDate (RANGE toDate? | DASH toDate)? | RANGE toDate) ;
fromDate        : p4date ;
toDate          : p4date ;
p4date          : DATE | RELATIVE_DATE ;

size            : K_SIZE (fromSize (RANGE toSize? | DASH toSize)? | RANGE toSize) ;
fromSize        : NUMBER | SIZE ;
toSize          : NUMBER | SIZE ;

user            : K_USER token ;
revision        : K_REVISION fromRange (RANGE toRange? | DASH toRange)? ;
change          : K_CHANGE fromRange (RANGE toRange? | DASH toRange)? ;
content         : K_CONTENT value ;
fromRange       : NUMBER | HEAD ;
toRange         : NUMBER ;

wild_value      : wild_token | quoted_string ;
value           : token | quoted_string ;
wild_token      : token | WILD ;
quoted_string   : QUOTED ;
token           : WORD | NUMBER | SIZE | HEAD | RELATIVE_DATE ;
pathPart        : wild_token DOTS? | DOTS wild_token? ;

must            : PLUS ;
not             : DASH ;
caseSensitive   : EQUALS ;

// keywords include their colon, so the same words can still be values (e.g. `model: user`)
K_TEXT          : 'text' SP ':' ;
K_MODEL         : 'model' SP ':' ;
K_DETECTED      : 'detected' SP ':' ;
K_TAG           : 'tag' SP ':' ;
K_EXT           : 'ext' SP ':' ;
K_DESCRIPTION   : 'description' SP ':' ;
K_DEPOT_PATH    : ('depotPath' | 'depotFile') SP ':' ;
K_FILE_NAME     : 'fileName' SP ':' ;
K_DATE          : 'date' SP ':' ;
K_SIZE          : 'size' SP ':' ;
K_USER          : 'user' SP ':' ;
K_REVISION      : ('revision' | 'rev') SP ':' ;
K_CHANGE        : 'change' SP ':' ;
K_CONTENT       : 'content' SP ':' ;

// yyyy/MM/dd or yyyy/MM/dd:HH:mm:ss
DATE            : D D D D '/' D D? '/' D D? (':' D D? ':' D D? ':' D D?)? ;
RELATIVE_DATE   : 'pastDay' | 'pastWeek' | 'pastMonth' | 'pastYear' ;
HEAD            : 'latest' | 'head' ;
NUMBER          : D+ ;
// a number with a unit: b, k, kb, kib, m, mb, ... p, pb
SIZE            : D+ ('.' D+)? ([kmgtp] 'i'? 'b'? | 'b') ;
WORD            : (L | '.' C) (C | '.' C | '-' C)*
                | D+ L (C | '.' C)* ;
WILD            : ((C | '.') (C | '.' | '-')*)? [*?] (C | '.' | '-' | [*?])* ;
QUOTED          : '"' (~["\\] | '\\' .)* '"' ;

DOTS            : '...' ;
RANGE           : '..' ;
DSLASH          : '//' ;
SLASH           : '/' ;
PLUS            : '+' ;
DASH            : '-' ;
EQUALS          : '=' ;

WS              : [ \t\r\n]+ -> skip ;

fragment SP     : [ \t]* ;
fragment D      : [0-9] ;
fragment L      : [a-z_@\u0080-\uFFFE] ;
fragment C      : [a-z0-9_@\u0080-\uFFFE] ;
