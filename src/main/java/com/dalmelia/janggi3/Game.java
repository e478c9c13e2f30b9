/*
 * Holds a board game's state and rules on a 10-row by 9-column grid and chooses computer moves. A
 * move is made by mready, which lists the piece's destinations with decav and records the
 * selection, and then by mstone, which applies the move or a pass, appends it to hist and advances
 * gamesf. back walks hist in reverse. aimove plays from the opening trees in treep when an
 * exact-layout book has a usable child. Otherwise it asks ai2 for an ordered candidate list, hands
 * the position, the banned repetitions and that list to javan, and passes the reply to fmove. All
 * coordinates must agree with exchf: expan rotates the board and each stored coordinate by 180
 * degrees, and the javan strings are flipped to match.
 */
package com.dalmelia.janggi3;

import java.util.Random;

public class Game {
    
    /**
     * Values of gamesf. mready turns HANR into HANM and any other state into CHOM. NextPlayer
     * sends CHOR or CHOM to HANR and every other state to CHOR. back picks HANR for an odd histn
     * and CHOR for an even one, and mstone sets FINISH.
     */
    enum STATE {
        READY,
        SELS,
        CHOR,
        CHOM,
        HANR,
        HANM,
        FINISH,
    };

    /**
     * Seeds rand with the current time in whole seconds, so two games started within the same
     * second draw the same sequence. Lays out side 0 in rows 0-3 and side 1 (codes plus 10) in
     * rows 6-9, and starts javan with pondering on. NewGame rebuilds the layout with the chosen MA
     * and SANG arrangement.
     */
    Game(GameView gameV) {
        rand = new Random();
        rand.setSeed(System.currentTimeMillis() / 1000);
              
        for (int j = 0; j < 10; j++) {
            for (int k = 0; k < 9; k++) {
                pan[j][k] = 0;
            }
        }

        pan[0][8] = CHA;
        pan[0][0] = CHA;
        pan[2][7] = PO;
        pan[2][1] = PO;
        pan[0][6] = MA;
        pan[0][1] = MA;
        pan[0][7] = SANG;
        pan[0][2] = SANG;
        pan[1][4] = KING;
        pan[0][5] = SA;
        pan[0][3] = SA;
        for (int k = 0; k < 9; k+=2)
            pan[3][k] = ZOL;

        javan = new javanat();
        javan.Ndkini();

        javan.Ndkinput("setoption ponder true");

        pan[9][8] = CHA+10;
        pan[9][0] = CHA+10;
        pan[7][7] = PO+10;
        pan[7][1] = PO+10;
        pan[9][6] = MA+10;
        pan[9][1] = MA+10;
        pan[9][7] = SANG+10;
        pan[9][2] = SANG+10;
        pan[8][4] = KING+10;
        pan[9][5] = SA+10;
        pan[9][3] = SA+10;
        for (int k = 0; k < 9; k+=2)
            pan[6][k] = ZOL+10;

        sing = Singleton.CreateInstance();

        this.gameV = gameV;
    }

    STATE gamesf = STATE.READY;
    /**
     * Per-side flags. mstone reads entry 1-histn%2, NewGame tests entry 0, and aimove tests entry
     * 1-cflag before pondering.
     */
    boolean[] complay = new boolean[]{true,false};
    /**
     * Number of destinations held in moven, packed as row*9+col; the 30 entries bound what decav
     * may write.
     */
    int amoven;
    int[] moven = new int[30];
    /**
     * Column and row of the selected piece, set by mready and read by mstone.
     */
    int[] moves = new int[2];
    int histn;
    /**
     * One row per ply: from column, from row, to column, to row and the captured piece code (0 for
     * none). A pass stores -1 in all five. mstone ends the game once histn reaches 200, well
     * inside the 300 rows.
     */
    int[][] hist = new int[300][5];
    /**
     * Column and row of the last destination; column -1 means none.
     */
    int[] lmove = new int[2];
    /**
     * pan[row][col] holds 0 for empty, or a piece code 1..7 plus 10 for side 1. So value/10 gives
     * the side and value%10 gives the piece, and value>0 tests for occupied.
     */
    int[][] pan = new int[10][9];
    /**
     * Value per piece code, with index 0 for an empty square. The non-king pieces sum to
     * 2*13+2*7+2*5+2*3+2*3+5*2 = 72, the start value NewGame gives pnt[1].
     */
    int[] point=new int[]{0,500,13,7,5,3,3,2};

    int[] shown = new int[2];
    boolean showf = false;
    float showt = -1;

    int bann = 0;
    /**
     * Moves that ai2 found repeatn rejects, packed like its legal list (row + col*10); prein sends
     * them to javan.
     */
    int[][] banm=new int[200][2];
    /**
     * aimove gives the search 10*2.2^dffc nodes, truncated; a value of 2 gives 48.
     */
    int dffc=2;

    int rfrsf=0;

    /**
     * Opening-book mode per book, as NewGame explains. histtn and histp save aitn and treep per
     * ply index so that back can restore them.
     */
    int[] aitn=new int[2];
    int[][] histtn=new int[2][300];
    Node<String>[] treep=new Node[2];
    Node<String>[][] histp=new Node[2][300];

    boolean soundf=true;

    /**
     * 0 when no ponder search runs, 1 after aimove starts one. NewGame turns 1 into 2, and aimove
     * confirms or stops the search while the value is above 0.
     */
    int ponderf=0;
    boolean ponderhf;
    /**
     * The predicted reply as from and to squares, each packed col*10+row.
     */
    int[] ponderm = new int[2];

    int[] gradf = new int[19];
    /**
     * Per-side material totals set by NewGame; ai2 compares them to pick target rows.
     */
    float[] pnt = new float[2];

    Random rand;
    /**
     * Set when the board is rotated by 180 degrees; decav, ai2, aimove and prein flip directions
     * and coordinates by it.
     */
    boolean exchf;
    /**
     * When false, back leaves aitn and treep as they are.
     */
    boolean jsf=true;
    /**
     * False while aimove plays moves only to set up a ponder search. mstone then plays no sound,
     * posts no UI updates and never finishes the game.
     */
    boolean nrmove=true;
    int cplayer;
    int depth;
    /**
     * Ordered candidates from ai2, packed row + col*10. js holds book*10 + child index for a book
     * move and -1 for any other.
     */
    int[][] am=new int[200][2];
    int[] js=new int[200];

    javanat javan;

    /**
     * Each row gives the step to the blocking square (dx, dy), then the landing offset (dx, dy).
     * Example: {0,-1,-1,-2} needs (x, y-1) empty and lands on (x-1, y-2).
     */
    int[][] maap={{0,-1,-1,-2},{0,-1,1,-2},{1,0,2,-1},{1,0,2,1},{0,1,1,2},{0,1,-1,2},{-1,0,-2,-1},{-1,0,-2,1}};
    /**
     * Each row gives the first blocking step, the second blocking step and the landing offset, all
     * (dx, dy) from the start. Example: {0,-1,-1,-2,-2,-3} needs (x, y-1) and (x-1, y-2) empty and
     * lands on (x-2, y-3).
     */
    int[][] sangap={{0,-1,-1,-2,-2,-3},{0,-1,1,-2,2,-3},{1,0,2,-1,3,-2},{1,0,2,1,3,2},{0,1,1,2,2,3},{0,1,-1,2,-2,3},{-1,0,-2,1,-3,2},{-1,0,-2,-1,-3,-2}};
    static final int KING=1,CHA=2,PO=3,MA=4,SANG=5,SA=6,ZOL=7;

    Singleton sing;
    GameView gameV;

    /**
     * Selects the piece at column x, row y only when decav finds at least one destination.
     * Otherwise gamesf and moves stay unchanged, though a redraw is still requested.
     */
    void mready(int x,int y){
        if((amoven=decav(y,x,moven))>0) {
            gamesf = gamesf==STATE.HANR ? STATE.HANM : STATE.CHOM;
            moves[0]=x;
            moves[1]=y;
        }
        gameV.drawf = true;
    }

    /**
     * Takes row before column and writes destinations into the caller's array as row*9+col,
     * returning the count. Any square that is empty or holds the other side's piece counts, and
     * whether the mover's own king is left attacked is not checked. yz is the palace's first row
     * in that half: 0 for rows 0-6 and 7 for rows 7-9, so the palace is rows yz..yz+2, columns
     * 3..5.
     */
    int decav(int y,int x, int[] moven){
        int amoven=0;
        int p=pan[y][x];
        int yz=7*(y/7);
        boolean f=pan[y][x]/10==0;
        int koma=pan[y][x]%10;
        switch(koma){
            case KING:
            case SA:{
                // At the palace centre all nine palace squares are tried; the piece's own square
                // fails the same-side test.
                if(x==4 && (y==1 || y==8)){
                    for(int j=-1;j<2;j++)
                        for(int k=0;k<3;k++)
                            if(pan[y+j][3+k]==0 || pan[y+j][3+k]/10!=p/10)
                                moven[amoven++]=(y+j)*9+3+k;
                }else{
                    // Elsewhere in the palace it reaches the squares at Manhattan distance 1 plus
                    // the centre. Example: from column 3, row 0 this gives (4,0), (3,1) and (4,1).
                    for(int j=0;j<3;j++)
                        for(int k=0;k<3;k++){
                            if(Math.abs(yz+j-y)+Math.abs(3+k-x)<2 || (j==1 && k==1))
                                if(pan[yz+j][3+k]==0 || pan[yz+j][3+k]/10!=p/10)
                                    moven[amoven++]=(yz+j)*9+3+k;
                        }
                    };
                // With sing.bikjang set, a king also reaches the first occupied square straight
                // along its column toward the far half, if that square holds a king of either
                // side; y is reused as the scan cursor.
                if(koma==KING && sing.bikjang){
                    int dir=y>5 ? -1 : 1;
                    do {
                        y += dir;
                    }while(y>=0 && y<10 && pan[y][x]==0);
                    if(y>=0 && y<10 && pan[y][x]%10==KING)
                        moven[amoven++]=y*9+x;
                }
                break;
            }
            case CHA:{
                // From the palace centre it reaches the four palace corners.
                if(x==4 && (y==1 || y==8)){
                    for(int j=-1;j<2;j+=2)
                        for(int k=0;k<3;k+=2)
                            if(pan[y+j][3+k]==0 || pan[y+j][3+k]/10!=p/10)
                                moven[amoven++]=(y+j)*9+3+k;
                }else if((x==3 || x==5) && (y==yz || y==yz+2)){
                    // From a palace corner it reaches the centre.
                    if(pan[yz+1][4]==0 || pan[yz+1][4]/10!=p/10)
                        moven[amoven++] = (yz+1)*9+4;
                    // opposite palace corner, reachable only through an empty centre
                    int xx=8-x,yy=2*yz+2-y;
                    if(pan[yz+1][4]==0 && (pan[yy][xx]==0 || pan[yy][xx]/10!=p/10))
                        moven[amoven++] = yy*9+xx;
                }
                // Four straight rays. Each adds empty squares and stops at the first occupied one,
                // which is added only if it belongs to the other side.
                for(int k=x+1;k<9;k++){
                    if(pan[y][k]==0 || pan[y][k]/10!=p/10)
                        moven[amoven++]=y*9+k;
                    if(pan[y][k]>0)
                        break;
                }
                for(int k=x-1;k>=0;k--){
                    if(pan[y][k]==0 || pan[y][k]/10!=p/10)
                        moven[amoven++]=y*9+k;
                    if(pan[y][k]>0)
                        break;
                }
                for(int j=y+1;j<10;j++){
                    if(pan[j][x]==0 || pan[j][x]/10!=p/10)
                        moven[amoven++]=j*9+x;
                    if(pan[j][x]>0)
                        break;
                }
                for(int j=y-1;j>=0;j--){
                    if(pan[j][x]==0 || pan[j][x]/10!=p/10)
                        moven[amoven++]=j*9+x;
                    if(pan[j][x]>0)
                        break;
                }
                break;
            }
            case PO:{
                // Each direction first skips empty squares to find a screen, which must not be a
                // PO. Beyond it, squares are added up to the first occupied one, which counts only
                // if it is an enemy that is not a PO. The screen search stops short of the last
                // column or row, since a screen there leaves nothing beyond.
                int k=x+1;
                while(k<8 && pan[y][k]<=0)
                    k++;
                if(k<8 && pan[y][k]%10!=PO){
                    int j=k+1;
                    while(j<9){
                        // && binds tighter than ||, so an empty square always counts, while an
                        // occupied one needs both the other side and a piece that is not a PO.
                        if(pan[y][j]==0 || pan[y][j]/10!=p/10 && pan[y][j]%10!=PO)
                            moven[amoven++]=y*9+j;
                        if(pan[y][j]>0)
                            break;
                        j++;
                    }
                }
                k=x-1;
                while(k>0 && pan[y][k]<=0)
                    k--;
                if(k>0 && pan[y][k]%10!=PO){
                    int j=k-1;
                    while(j>=0){
                        if(pan[y][j]==0 || pan[y][j]/10!=p/10 && pan[y][j]%10!=PO)
                            moven[amoven++]=y*9+j;
                        if(pan[y][j]>0)
                            break;
                        j--;
                    }
                }
                k=y+1;
                while(k<9 && pan[k][x]<=0)
                    k++;
                if(k<9 && pan[k][x]%10!=PO){
                    int j=k+1;
                    while(j<10){
                        if(pan[j][x]==0 || pan[j][x]/10!=p/10 && pan[j][x]%10!=PO)
                            moven[amoven++]=j*9+x;
                        if(pan[j][x]>0)
                            break;
                        j++;
                    }
                }
                k=y-1;
                while(k>0 && pan[k][x]<=0)
                    k--;
                if(k>0 && pan[k][x]%10!=PO){
                    int j=k-1;
                    while(j>=0){
                        if(pan[j][x]==0 || pan[j][x]/10!=p/10 && pan[j][x]%10!=PO)
                            moven[amoven++]=j*9+x;
                        if(pan[j][x]>0)
                            break;
                        j--;
                    }
                }
                // From a palace corner, a PO jumps diagonally to the opposite corner only over an
                // occupied centre that is not a PO.
                if((x==3||x==5) && (y==yz || y==yz+2)){
                    if(pan[yz+1][4]>0 && pan[yz+1][4]%10!=PO){
                        int xx=8-x,yy=2*yz+2-y;
                        if(pan[yy][xx]==0 || pan[yy][xx]/10!=p/10 && pan[yy][xx]%10!=PO)
                            moven[amoven++] = yy*9+xx;
                    }
                }
                break;
            }
            case MA:
                // Only the landing square is bounds-checked; the blocking square lies between
                // start and landing, so it is on the board whenever the landing is.
                for(int j=0;j<8;j++){
                    int xx=x+maap[j][2],yy=y+maap[j][3];
                    if(yy>=0 && yy<10 && xx>=0 && xx<9){
                        if(pan[yy][xx]==0 || pan[yy][xx]/10!=p/10)
                            if(pan[y+maap[j][1]][x+maap[j][0]]==0)
                                moven[amoven++]=yy*9+xx;
                    }
                }
                break;
            case SANG:
                for(int j=0;j<8;j++){
                    int xx=x+sangap[j][4],yy=y+sangap[j][5];
                    if(yy>=0 && yy<10 && xx>=0 && xx<9){
                        if(pan[yy][xx]==0 || pan[yy][xx]/10!=p/10)
                            if(pan[y+sangap[j][1]][x+sangap[j][0]]==0)
                                if(pan[y+sangap[j][3]][x+sangap[j][2]]==0)
                                    moven[amoven++]=yy*9+xx;
                    }
                }
                break;
            case ZOL:{
                for(int k=-1;k<2;k++){
                    // Forward is row +1 for side 0 and row -1 for side 1 on an unrotated board,
                    // reversed under exchf; k=±1 gives the sideways steps on the same row.
                    int move = f && !exchf || !f && exchf ? 1 : -1;
                    int xx=x+k,yy=y+(k==0?move:0);
                    if(xx>=0 && xx<9 && yy>=0 && yy<10)
                        if(pan[yy][xx]==0 || pan[yy][xx]/10!=p/10)
                            moven[amoven++] = yy*9+xx;
                }
                // From a palace centre it may also step to the two diagonal corners on the nearer
                // edge row: row 0 from row 1, row 9 from row 8.
                if(x==4 && y==yz+1){
                    for(int k=-1;k<2;k+=2){
                        int dir=y==1 ? -1 : 1;
                        if(pan[y+dir][x+k]==0 || pan[y+dir][x+k]/10!=p/10)
                            moven[amoven++] = (y+dir)*9+x+k;
                    }
                }
                // From the corners on rows 2 and 7 it may step to that palace's centre.
                if((x==3 || x==5) && (y==2 || y==7))
                    if(pan[yz+1][4]==0 || pan[yz+1][4]/10!=p/10)
                        moven[amoven++]=(yz+1)*9+4;
                break;
            }
        }

        return amoven;
    }

    /**
     * movec is from row, from col, to row, to col. Returns true when the last four plies shuffled
     * back and forth without captures and this move would repeat the mover's move from four plies
     * earlier, while chkjang finds no attack by the other side. Example: A plays a→b, B plays c→d,
     * A plays b→a, B plays d→c; A's candidate a→b then matches. Needs more than six plies of
     * history.
     */
    boolean repeatn(int[] movec){
        if(histn <= 6)
            return false;
        return hist[histn-1][0]==hist[histn-3][2] && hist[histn-1][1]==hist[histn-3][3] && hist[histn-1][2]==hist[histn-3][0] && hist[histn-1][3]==hist[histn-3][1]
                && hist[histn-3][4]==0 && hist[histn-2][4]==0 && hist[histn-1][4]==0
                && hist[histn-4][2]==movec[3] && hist[histn-4][3]==movec[2]
                && hist[histn-2][0]==movec[3] && hist[histn-2][1]==movec[2] && hist[histn-2][2]==movec[1] && hist[histn-2][3]==movec[0]
                && !chkjang(1-pan[movec[0]][movec[1]]/10);
    }

    /**
     * True when a non-king piece of side cflag has a king among its decav destinations, which can
     * only be the other side's king because own-side squares are never listed. The breaks leave
     * k<amoven, then j<9, then i<10, so i<10 signals a hit.
     */
    boolean chkjang(int cflag){
        int[] moven=new int[30];
        int i,j,k;
        for(i=0;i<10;i++){
            for(j=0;j<9;j++)
                if(pan[i][j]>0 && pan[i][j]/10==cflag){
                    int amoven=decav(i,j,moven);
                    for(k=0;k<amoven;k++)
                        if(pan[i][j]%10!=KING && pan[moven[k]/9][moven[k]%9]%10==KING)
                            break;
                    if(k<amoven)
                        break;
                }
            if(j<9)
                break;
        }
        return i<10;
    }

    /**
     * Moves the piece from moves to column x, row y, or records a pass when x<0. A captured king,
     * or histn reaching 200, ends the game while nrmove is set. Otherwise point[captured code] is
     * deducted from pnt and the turn passes on. A pass or quiet move deducts point[0] = 0.
     */
    void mstone(int x,int y){
        int koma=0;
        if(x>=0){
            // koma must be saved before the target is overwritten so that hist can restore it in
            // back.
            koma=pan[y][x];
            pan[y][x]=pan[moves[1]][moves[0]];
            pan[moves[1]][moves[0]]=0;
            hist[histn][0]=moves[0];
            hist[histn][1]=moves[1];
            hist[histn][2]=x;
            hist[histn][3]=y;
            hist[histn][4]=koma;
            if(nrmove && soundf)
                sing.soundPool.play(sing.woodId,1,1,0,0,1);
        }else{
            amoven=0;
            for(int k=0;k<5;k++)
                hist[histn][k]=-1;
            // Raises message 6 when complay[1-histn%2] is set, except on the first ply while
            // aitn[0] is 1.
            if(complay[1-histn%2] && (histn>0 || aitn[0]!=1)){
                gameV.msgk=6;
                gameV.msgtime=-1;
            }
        }
        histn++;
        if(gameV.scnf==GameView.SCREEN.GAME)
            gameV.lhist=histn;
        lmove[0]=x;
        lmove[1]=y;
        gameV.drawf = true;
        if(nrmove) {
            if (histn == 1 && gameV.scnf == GameView.SCREEN.GAME) {
                gameV.post(() -> gameV.jAct.bute(1, true));
            }
        }
        int k = koma%10;

        if(k!=KING && histn<=199){
            // The pnt index is 1 in HANR or HANM and 0 otherwise.
            pnt[gamesf==STATE.HANM || gamesf==STATE.HANR ? 1 : 0] -= point[k];
            NextPlayer();
        }else{
            if(nrmove){
                gamesf = STATE.FINISH;
                rfrsf = 2;
                gameV.msgk=9;
                if(gameV.scnf== GameView.SCREEN.GAME){
                    gameV.post(() -> gameV.jAct.bute(0, false));
                }
            }
        }
        if(nrmove){
            gameV.post(() -> gameV.jAct.textu(false));
        }
    }

    void NextPlayer(){
        gamesf = gamesf==STATE.CHOR || gamesf==STATE.CHOM ? STATE.HANR : STATE.CHOR;
        rfrsf=2;
    }

    /**
     * Undoes up to n plies, stopping at an empty history; a pass only moves histn back. When jsf
     * is set, it restores aitn and treep from the slots aimove saved before that ply. The state is
     * then set by parity alone, so any selection in progress is dropped.
     */
    void back(int n){
        if(histn>0){
            for(int i=0;i<n && histn>0;i++){
                histn--;
                if(jsf)
                    for(int k=0;k<2;k++) {
                        aitn[k]=histtn[k][histn];
                        treep[k]=histp[k][histn];
                    }
                if(hist[histn][0]>=0){
                    pan[hist[histn][1]][hist[histn][0]]=pan[hist[histn][3]][hist[histn][2]];
                    pan[hist[histn][3]][hist[histn][2]]=hist[histn][4];
                    // The index is the captured piece's side. point[0] is 0 and kings add nothing,
                    // so a ply without capture changes no total.
                    pnt[hist[histn][4]/10]+=hist[histn][4]%10==KING?0:point[hist[histn][4]%10];
                }
            }
            if(histn>0){
                lmove[0]=hist[histn-1][2];
                lmove[1]=hist[histn-1][3];
            }else{
                lmove[0]=-1;
                if(gameV.scnf== GameView.SCREEN.GAME){
                    gameV.post(() -> gameV.jAct.bute(1,false));
                }
            }
            gamesf = histn%2==1?STATE.HANR : STATE.CHOR;
            rfrsf=2;
            gameV.drawf = true;
            gameV.post(() -> gameV.jAct.textu(false));
        }
    }

    /**
     * Rotates the board by 180 degrees in place: each square in rows 0-4 swaps with (9-row,
     * 8-col), which covers every square exactly once. exchf is left unchanged. Pass rows in hist
     * keep their -1 entries.
     */
    void expan(){
        for (int k1 = 0; k1 < 5; k1++) {
            for (int k2 = 0; k2 < 9; k2++) {
                int k = pan[k1][k2];
                pan[k1][k2] = pan[9 - k1][8 - k2];
                pan[9 - k1][8 - k2] = k;
            }
        }

        // Outside READY the cursor, selection, shown target and destinations flip too. moven's
        // row*9+col becomes 8-col + (9-row)*9; for example, 0 (row 0, col 0) becomes 89.
        if(gamesf!=STATE.READY){
            gameV.cursorp[0] = 8-gameV.cursorp[0];
            gameV.cursorp[1] = 9-gameV.cursorp[1];
            if(lmove[0]>=0){
                lmove[0]=8-lmove[0];
                lmove[1]=9-lmove[1];
            }
            moves[0]=8-moves[0];
            moves[1]=9-moves[1];
            shown[0]=8-shown[0];
            shown[1]=9-shown[1];
            for(int k=0; k<amoven; k++)
                moven[k] = 8-moven[k]%9+(9-moven[k]/9)*9;
        }
        for(int k = 0; k < histn; k++)
            if(hist[k][0]>=0)
                for(int j = 0; j < 3; j+=2){
                    hist[k][j]=8-hist[k][j];
                    hist[k][j+1]=9-hist[k][j+1];
                }
    }

    void NewGame(){
        NewGame(true);
    }

    /**
     * Resets the position, points and history, tells javan to start anew, and lays out both sides
     * with an MA/SANG arrangement code 0..3 per side. With randomf, a code from sing.sangp below 4
     * is used as given, while 4 or more draws one at random. The result goes to sing.sangpi, which
     * NewGame(false) reuses. It ends by choosing the opening trees.
     */
    void NewGame(boolean randomf){
        gamesf = STATE.CHOR;
        amoven = 0;
        histn=0;
        lmove[0]=-1;
        gameV.jangn = 0;
        if(gameV.scnf==GameView.SCREEN.GAME)
            gameV.lhist=histn;
        // pnt[1] is the non-king total of 72 from point; pnt[0] gets 1.5 more.
        pnt[0] = 73.5f;
        pnt[1] = 72;

        javan.Ndkinput("newgame");
        if(ponderf==1)
            ponderf=2;

        for(int k1=0; k1 < 10; k1++)
            for(int k2=0; k2 < 9; k2++)
                pan[k1][k2] = 0;
        pan[0][8] = pan[0][0] = CHA;
        pan[2][7] = pan[2][1] = PO;
        int[] sang=new int[2];
        for(int k=0; k < 2; k++) {
            if(randomf){
                sang[k]=sing.sangp[k]<4 ? sing.sangp[k] : rand.nextInt(4);
                sing.sangpi[k]=sang[k];
            }else
                sang[k]=sing.sangpi[k];
        }
        // For side 0, codes 1 and 2 swap MA and SANG on columns 6-7, and odd codes swap them on
        // columns 1-2. Side 1 uses the column-mirrored rule, so each code gives the same
        // arrangement seen from its owner's edge. Code 1 puts side 0's MA on columns 2 and 7 and
        // side 1's MA on columns 1 and 6.
        pan[0][6 + (sang[0]==1 || sang[0]==2 ? 1 : 0)] = MA;
        pan[0][1 + (sang[0]%2==1 ? 1 : 0)] = MA;
        pan[0][7 + (sang[0]==1 || sang[0]==2 ? -1 : 0)] = SANG;
        pan[0][2 + (sang[0]%2==1 ? -1 : 0)] = SANG;
        pan[1][4] = KING;
        pan[0][5] = SA;
        pan[0][3] = SA;
        for(int k = 0; k < 9; k += 2)
            pan[3][k] = ZOL;
        pan[9][8] = pan[9][0] = CHA + 10;
        pan[7][7] = pan[7][1] = PO + 10;
        pan[9][6 + (sang[1] % 2 == 0 ? 1 : 0)] = MA + 10;
        pan[9][1 + (sang[1] % 3 == 0 ? 1 : 0)] = MA + 10;
        pan[9][7 + (sang[1] % 2 == 0 ? -1 : 0)] = SANG + 10;
        pan[9][2 + (sang[1] % 3 == 0 ? -1 : 0)] = SANG + 10;
        pan[8][4] = KING + 10;
        pan[9][5] = SA + 10;
        pan[9][3] = SA + 10;
        for(int k = 0; k < 9; k += 2)
            pan[6][k] = ZOL + 10;
        // The layout is always built unrotated, then rotated as a whole.
        if(exchf)
            expan();


        // sn indexes this layout among 16 trees as side 1 code * 4 + side 0 code. sn2 swaps codes
        // 0 and 1 on both sides, which gives the index of the left-right mirrored layout.
        // Mirroring turns MA on columns 1 and 6 (code 0) into 2 and 7 (code 1) and leaves codes 2
        // and 3 unchanged.
        int sn=sang[1] * 4 + sang[0];
        int sn2=(sang[1]<2 ? 1-sang[1] : sang[1])*4+(sang[0]<2 ? 1-sang[0] : sang[0]);
        aitn[1]=2;
        aitn[0]=2;
        // aitn per book: 2 follows the tree for the exact layout, 1 a tree found by replacing one
        // side's code at random, 0 no book. The loops below draw among four candidate codes; when
        // none of a book's candidates has a tree, both books are off, as openbf false gives.
        boolean treef=false, tree2f=false;
        // With complay[0] set, the candidates vary side 1's code and keep side 0's; otherwise they
        // vary side 0's code.
        for(int k=0; k<4; k++){
            treef|=sing.aitreef[complay[0] ? k*4+sn%4 : sn/4*4+k];
            tree2f|=sing.aitreef[complay[0] ? k*4+sn2%4 : sn2/4*4+k];
        }
        if(!treef || !tree2f){
            // a childless node, which every later step into the book leaves at once
            treep[0] = treep[1] = new Node<>("");
            aitn[1] = 0;
            aitn[0] = 0;
            return;
        }
        // An exact tree gives mode 2. Otherwise codes are redrawn the same way the loops above
        // varied them until a tree is found, which those loops guarantee exists, giving mode 1.
        if(sing.aitreef[sn])
            aitn[0]=2;
        else{
            if(complay[0])
                do{
                    sn=rand.nextInt(4)*4+sang[0];
                }while(!sing.aitreef[sn]);
            else
                do{
                    sn=sang[1]*4+rand.nextInt(4);
                }while(!sing.aitreef[sn]);
            aitn[0]=1;
        }
        if(sing.aitreef[sn2]){
            aitn[1]=2;
        }else{
            if(complay[0])
                do{
                    sn2=rand.nextInt(4)*4+(sang[0]<2 ? 1-sang[0] : sang[0]);
                }while(!sing.aitreef[sn2]);
            else
                do{
                    sn2=(sang[1]<2 ? 1-sang[1] : sang[1])*4+rand.nextInt(4);
                }while(!sing.aitreef[sn2]);
            aitn[1]=1;
        }
        // Both cursors start at their roots even when openbf then turns both books off.
        treep[0]=sing.tree.get(sn).getRootElement();
        treep[1]=sing.tree.get(sn2).getRootElement();
        if(!sing.openbf) {
            aitn[1] = 0;
            aitn[0] = 0;
        }
    }

    /**
     * True when column x1, row y1 lies farther than column x2, row y2 from column 4 of row y, by
     * squared distance; so the move approaches that point. Example: for y=0, from (0,3) gives
     * 16+9=25 and to (2,1) gives 4+1=5, so it is true.
     */
    boolean distn(int y,int x1,int y1,int x2,int y2){
        return Math.pow(4-x1,2)+Math.pow(y-y1,2)>Math.pow(4-x2,2)+Math.pow(y-y2,2);
    }

    /**
     * Builds am from every move of side cflag in order of preference and returns the count; moves
     * repeatn rejects are left out and listed in banm instead. The order is book moves, captures,
     * at most one king move, then PO moves into or toward their own palace. Next come moves
     * passing random piece heuristics, then all others, and last the king moves onto the front row
     * of its palace. Random draws shape every group, so equal positions can give different lists.
     */
    int ai2(int cflag, boolean treeFallback) {
        int[] moven = new int[30];
        int[][] legal = new int[200][2];
        int[][] order = new int[200][2];
        int dn = 0;

        // every legal move of cflag; squares are packed as row + col*10
        for (int j1 = 0; j1 < 10; j1++) {
            for (int k1 = 0; k1 < 9; k1++)
                if (pan[j1][k1] > 0) {
                    int amoven2 = decav(j1, k1, moven);
                    if (pan[j1][k1] / 10 == cflag) {
                        for (int k2 = 0; k2 < amoven2; k2++) {
                            legal[dn][0] = j1 + k1 * 10;
                            dn++;
                            // dn is incremented between the two writes, so both halves land in row
                            // dn-1.
                            legal[dn - 1][1] = moven[k2] / 9 + moven[k2] % 9 * 10;
                        }
                    }
                }
        }

        // random visiting order; order[k][1] marks a move that is already placed
        for (int j = 0; j < dn; j++) {
            int k1, k2;
            // Redraw until k1 is not yet among order[0..j-1]. The loop ends because fewer than dn
            // indices are taken, and order[*][0] ends as a permutation of 0..dn-1.
            do {
                k1 = rand.nextInt(dn);
                for (k2 = 0; k2 < j; k2++)
                    if (k1 == order[k2][0])
                        break;
            } while (k2 < j);
            order[j][0]=k1;
            order[j][1]=0;
            // js[0..dn-1] start at -1; only book moves overwrite them.
            js[j]=-1;
        }

        if (treeFallback) {
            for (int k=0;k<2;k++){
                // Each pass either finds a child of the cursor that matches a legal move, which
                // ends the loop, or moves the cursor two levels down through random children whose
                // data does not end in "1]". A hundred failed draws or a missing child set the
                // mode to 0.
                while(aitn[k]>0){
                    boolean remainingf=false;
                    int cn=treep[k].getNumberOfChildren();

                    for(int child=0;child<cn;child++){
                        int from,to,m;
                        int j2,j3;
                        Node<String> p=treep[k].getChildAt(child);
                        String pnode=p.getData();

                        j2=Integer.parseInt(pnode.substring(2,pnode.indexOf("-")));
                        j3=Integer.parseInt(pnode.substring(pnode.indexOf("-")+1,pnode.length()-3));
                        from=j2-1;
                        to=j3-1;
                        // Book squares are 1-based numbers whose tens digit is the column and
                        // units digit the row. Book 1 is stored mirrored, and 80 - tens*10 + units
                        // turns column c into 8 - c. On an unrotated board 89 - k then flips both
                        // digits. Example: book 1 entry 23 gives 22, then 62, then 27, which is
                        // column 2, row 7 as legal packs squares.
                        if(k==1){
                            from=80-from/10*10+from%10;
                            to=80-to/10*10+to%10;
                        }
                        if(!exchf){
                            from=89-from;
                            to=89-to;
                        }
                        for(m=0; m<dn; m++) {
                            if (from == legal[m][0] && to == legal[m][1]) {
                                remainingf=true;
                                break;
                            }
                        }
                    }

                    // no book move is playable here: skip a random book move pair
                    if(!remainingf){
                        if(cn>0){
                            int tries=0;
                            int pick;
                            String s;
                            do{
                                pick=rand.nextInt(cn);
                                s=treep[k].getChildAt(pick).getData();
                            }while(++tries<100 && s.endsWith("1]"));
                            if(tries>99)
                                aitn[k]=0;
                            else{
                                treep[k]=treep[k].getChildAt(pick);
                                int cn2=treep[k].getNumberOfChildren();
                                if(cn2>0){
                                    tries=0;
                                    int pick2;
                                    do{
                                        pick2=rand.nextInt(cn2);
                                        s=treep[k].getChildAt(pick2).getData();
                                    }while(++tries<100 && s.endsWith("1]"));
                                    if(tries>99)
                                        aitn[k]=0;
                                    else
                                        treep[k]=treep[k].getChildAt(pick2);
                                }else
                                    aitn[k]=0;
                            }
                        }else
                            aitn[k]=0;
                    }
                    if(remainingf)
                        break;
                }
            }
        }

        // Repetition moves are marked as placed, so no later group can add them to am.
        bann=0;
        for(int k1=0;k1<dn;k1++){
            int[] cmove=new int[4];
            cmove[0]=legal[order[k1][0]][0]%10;
            cmove[1]=legal[order[k1][0]][0]/10;
            cmove[2]=legal[order[k1][0]][1]%10;
            cmove[3]=legal[order[k1][0]][1]/10;
            if(repeatn(cmove)){
                order[k1][1]=1;
                banm[bann][0] = legal[order[k1][0]][0];
                banm[bann][1] = legal[order[k1][0]][1];
                bann++;
            }
        }


        // Book moves come first. Only children not ending in "1]" count, and js records book*10 +
        // child index, which aimove splits with /10 and %10.
        int an=0;
        for(int k=0; k<2; k++) {
            if(aitn[k]>0){
                int cn=treep[k].getNumberOfChildren();
                for(int j=0; j<cn; j++){
                    Node<String> p=treep[k].getChildAt(j);
                    String s=p.getData();
                    int j2=Integer.parseInt(s.substring(2,s.indexOf("-")));
                    int j3=Integer.parseInt(s.substring(s.indexOf("-")+1,s.length()-3));
                    int from=j2-1;
                    int to=j3-1;
                    if(k==1){
                        from=80-from/10*10+from%10;
                        to=80-to/10*10+to%10;
                    }
                    if(!exchf){
                        from=89-from;
                        to=89-to;
                    }
                    if (s.endsWith("1]")) {
                        continue;
                    }
                    for (int i = 0; i < dn; i++) {
                        if (order[i][1] != 0)
                            continue;
                        if (from == legal[order[i][0]][0] && to == legal[order[i][0]][1]) {
                            order[i][1] = 1;
                            js[an]=k*10+j;
                            am[an][0] = from;
                            an++;
                            am[an - 1][1] = to;
                            break;
                        }
                    }
                }
            }
        }

        // Captures come next. decav lists no own-side squares, so an occupied destination always
        // holds an enemy piece.
        for(int k=0; k<dn; k++) {
            if (order[k][1] != 0)
                continue;
            int[] cmove = new int[4];
            cmove[0] = legal[order[k][0]][0] % 10;
            cmove[1] = legal[order[k][0]][0] / 10;
            cmove[2] = legal[order[k][0]][1] % 10;
            cmove[3] = legal[order[k][0]][1] / 10;
            if (pan[cmove[2]][cmove[3]] > 0) {
                order[k][1]=1;
                am[an][0] = legal[order[k][0]][0];
                an++;
                am[an-1][1] = legal[order[k][0]][1];
            }
        }

        // On an unrotated board hk is row 0 for side 1 and row 9 for side 0, swapped under exchf.
        // ename is the other edge, the one the side's own palace touches, and pyz is that palace's
        // first row (0 or 7).
        int hk=(cflag==1 && !exchf || cflag==0 && exchf ? 0 : 9);
        int ename=9-hk;
        // Target row for CHA, MA and SANG: hk while pnt[cflag] exceeds three quarters of the other
        // side's total, else ename. Example at the start for side 1: 72 against 73.5*3/4 = 55.125
        // picks hk.
        int panMen=pnt[cflag] > pnt[1-cflag]*3/4 ? hk : ename;

        // With probability one half, up to dn*3 random probes look for a single king move that
        // brings the king's row nearer ename.
        if(dn>0 && rand.nextInt(2)==0){
            for(int k=0; k<dn*3; k++) {
                int k1=rand.nextInt(dn);
                if(order[k1][1] != 0)
                    continue;
                if(pan[legal[order[k1][0]][0]%10][legal[order[k1][0]][0]/10]%10==KING && (Math.abs(legal[order[k1][0]][0]%10-ename)>Math.abs(legal[order[k1][0]][1]%10-ename))){
                    am[an][0] = legal[order[k1][0]][0];
                    an++;
                    am[an - 1][1] = legal[order[k1][0]][1];
                    order[k1][1] = 1;
                    break;
                }
            }
        }

        int pyz=ename/7*7;
        for(int k=0; k<dn; k++) {
            int[] cmove;
            if (order[k][1] != 0)
                continue;
            cmove = legal[order[k][0]];
            // Covers PO moves that start outside their own palace (columns 3-5, rows pyz..pyz+2).
            // A destination outside the palace qualifies if it approaches the palace centre and
            // lies in a palace column or palace row.
            if(pan[cmove[0]%10][cmove[0]/10]%10==PO && !(cmove[0]/10>2 && cmove[0]/10<6 && cmove[0]%10>=pyz && cmove[0]%10<pyz+3)){
                boolean check=true;
                if(!(cmove[1] / 10 > 2 && cmove[1] / 10 < 6 && cmove[1] % 10 >= pyz && cmove[1] % 10 < pyz + 3)) {
                    if(distn(pyz + 1,
                            cmove[0] / 10, cmove[0] % 10, cmove[1] / 10,cmove[1] % 10))
                        if (!((cmove[1] / 10 > 2 && cmove[1] / 10 < 6)
                                || (cmove[1] % 10 >= pyz && cmove[1] % 10 < pyz + 3)))
                            check = false;
                        else
                            check = true;
                    else
                        check = false;
                }else{
                    // A destination inside qualifies unless, on column 4, it is the centre or the
                    // square opposite through the centre holds a PO; off column 4, it fails if any
                    // PO stands on palace column 3 or 5. With pnt[cflag] at 60 or more and no PO
                    // anywhere in the palace, only column 4 qualifies.
                    check=true;
                    if(cmove[1]/10==4){
                        if(cmove[1] % 10 == pyz + 1 || pan[2*pyz+2-cmove[1]%10][4]%10==PO)
                            check=false;
                    }else{
                        for(int k2 = 0; k2 < 6; k2 ++)
                            if(pan[k2/2+pyz][k2%2*2+3]%10==PO)
                                check=false;

                    }
                    if(pnt[cflag]>=60){
                        int k2;
                        for(k2=0; k2 < 9; k2++)
                            if(pan[k2 / 3 + pyz][k2 % 3 + 3] % 10 == PO)
                                break;
                        if(k2>8 && cmove[1]/10!=4)
                            check=false;
                    }
                }
                if(check){
                    am[an][0] = cmove[0];
                    an++;
                    am[an - 1][1] = cmove[1];
                    order[k][1] = 1;
                }
            }
        }

        // random probes scored by piece-specific heuristics; cmove holds from row, from col, to row, to col
        int bdn, dn2=dn*3;
        int[] cmove=new int[9];
        if(dn>0){
            // Makes dn*3+1 random draws. Indices already placed are skipped, so some moves are
            // never probed and fall to the later groups.
            for(int k=0; k<=dn2; k++) {
                bdn = rand.nextInt(dn);
                if (order[bdn][1] != 0)
                    continue;
                cmove[0] = legal[order[bdn][0]][0] % 10;
                cmove[1] = legal[order[bdn][0]][0] / 10;
                cmove[2] = legal[order[bdn][0]][1] % 10;
                cmove[3] = legal[order[bdn][0]][1] / 10;
                boolean check;
                switch (pan[cmove[0]][cmove[1]] % 10) {
                    case KING:
                        // A king qualifies by approaching column 4 of row ename.
                        check=distn(ename,cmove[1],cmove[0],cmove[3],cmove[2]);
                        break;
                    case CHA:
                        // A CHA qualifies only on the panMen side of the board (rows below 6 for
                        // 0, above 3 for 9) and only while it approaches column 4 of that row.
                        check=(panMen == 0 && cmove[2] < 6 || panMen == 9 && cmove[2] > 3)
                                && distn(panMen, cmove[1], cmove[0], cmove[3], cmove[2]);
                        break;
                    case PO:{
                        // Same palace test as the group above, keyed on the destination.
                        check=cmove[3]>2 && cmove[3]<6 && cmove[2] >= pyz && cmove[2] < pyz+3;
                        if(check){
                            if(cmove[3]==4){
                                if(cmove[2] == pyz + 1 || pan[2*pyz+2-cmove[2]][4]%10==PO)
                                    check=false;
                            }else{
                                for(int k2 = 0; k2 < 6; k2 ++)
                                    if(pan[k2/2+pyz][k2%2*2+3]%10==PO)
                                        check=false;
                            }
                            if(pnt[cflag]>=60){
                                int k2;
                                for(k2=0; k2 < 9; k2++)
                                    if(pan[k2 / 3 + pyz][k2 % 3 + 3] % 10 == PO)
                                        break;
                                if(k2>8 && cmove[3]!=4)
                                    check=false;
                            }
                        }else
                            check=distn(pyz+1,cmove[1],cmove[0],cmove[3],cmove[2]);
                        break;
                    }
                    case MA:
                        // An MA qualifies by approaching (4, panMen) without landing on an edge
                        // row or column.
                        check=distn(panMen, cmove[1], cmove[0], cmove[3], cmove[2])
                                && cmove[2] != 0 && cmove[2] != 9 && cmove[3] != 0 && cmove[3] != 8;
                        break;
                    case SANG:
                        // A SANG prefers ending at squared distance 13 from (4, panMen), the
                        // length 2*2+3*3 of one SANG move. Example: moving from distance 25 to 13
                        // gives |13-25| = 12 > 0, so it is true.
                        check=Math.abs(13-(Math.pow(4-cmove[1],2)+Math.pow(panMen-cmove[0],2)))>
                                Math.abs(13-(Math.pow(4-cmove[3],2)+Math.pow(panMen-cmove[2],2)));
                        break;
                    case SA:{
                        check=false;
                        int k2;
                        // Considered only when no king stands on columns 3-5 of the palace row
                        // nearest the middle: row 2 when ename is 0, row 7 when it is 9.
                        for(k2=3; k2 < 6; k2++)
                            if(pan[5*(ename/5) + 2][k2] % 10 == KING)
                                break;
                        if(k2==6){
                            int k3;
                            // An SA on column 3 or 5 goes on only if no king is in the opposite
                            // palace column; one on column 4 goes straight on. Either way it
                            // qualifies only by moving to the palace centre.
                            if(cmove[1]!=3 && cmove[1]!=5)
                                k3=pyz+3;
                            else
                                for(k3=pyz;k3<pyz+3;k3++)
                                    if(pan[k3][8-cmove[1]] % 10 == KING)
                                        break;
                            if(k3==pyz+3)
                                check=cmove[2] == pyz+1 && cmove[3]==4;
                        }
                        break;
                    }
                    case ZOL: {
                        // zy is the front palace row on the hk edge: 2 for hk 0, and 9/7*5+2 = 7
                        // for hk 9. A move toward it that lands on columns 2..6 qualifies, and a
                        // move out of rows 3-6, columns 3-5 does not. Any other move qualifies by
                        // approaching (4, zy).
                        int zy=hk/7*5+2;
                        if(Math.abs(cmove[0]-zy)>Math.abs(cmove[2]-zy) && cmove[3]>1 && cmove[3]<7)
                            check=true;
                        else if(cmove[0]>=3 && cmove[0]<=6 && cmove[1]>=3 && cmove[1]<=5)
                            check=false;
                        else
                            check=distn(zy, cmove[1],cmove[0],cmove[3],cmove[2]);
                        break;
                    }
                    default:
                        check=false;
                }
                if(check){
                    am[an][0] = legal[order[bdn][0]][0];
                    an++;
                    am[an - 1][1] = legal[order[bdn][0]][1];
                    order[bdn][1] = 1;
                }
            }
        }

        this.cplayer=cflag;
        // All remaining moves are added except king moves onto that front palace row, which are
        // added last below.
        for(int k=0;k<dn;k++){
            if(order[k][1] != 0)
                continue;
            int[] pmove=legal[order[k][0]];
            if(pan[pmove[0]%10][pmove[0]/10]%10!=KING || pmove[1]%10!=5*(ename/5) + 2){
                am[an][0] = pmove[0];
                an++;
                am[an-1][1] = pmove[1];
                order[k][1]=1;
            }
        }

        for(int k=0;k<dn;k++){
            if (order[k][1] != 0)
                continue;
            am[an][0] = legal[order[k][0]][0];
            an++;
            am[an - 1][1] = legal[order[k][0]][1];
        }

        return an;
    }

    /**
     * Chooses and starts the move for side cflag, first saving the book state for this ply so back
     * can restore it. If a mode-2 book has children not ending in "1]", it plays one of them
     * without javan. Otherwise it plays any candidate that takes a king, or sends the position to
     * javan and plays the reply, possibly starting a ponder search on the predicted answer.
     */
    void aimove(int cflag){
        int[] cmove = new int[4];
        int[] cou=new int[30];

        for(int k=0; k<2; k++) {
            histtn[k][histn] = aitn[k];
            histp[k][histn] = treep[k];
        }

        // cou counts usable children, and only for books in mode 2.
        for(int k=0; k<2; k++) {
            int cn;
            if (aitn[k] == 2)
                cn = treep[k].getNumberOfChildren();
            else
                cn=0;
            cou[k]=cn;
            for(int child = 0; child < cn; child++){
                Node<String> p=treep[k].getChildAt(child);
                if(p.getData().endsWith("1]"))
                    cou[k]--;
            }
        }


        if(cou[0]+cou[1]>0){
            // Book 0 is chosen with chance cou[0] / (cou[0]+cou[1]). The loop below ends because
            // the chosen book has at least one usable child.
            int choice=rand.nextInt(cou[0]+cou[1])<cou[0] ? 0 : 1;
            int cn=treep[choice].getNumberOfChildren();
            for(;;){
                int k=rand.nextInt(cn);
                String pname=treep[choice].getChildAt(k).getData();
                if(!pname.endsWith("1]")){
                    treep[choice]=treep[choice].getChildAt(k);
                    break;
                }
            }
            String pnode=treep[choice].getData();
            // The other book follows the same move if it has a matching child; otherwise it is
            // turned off. Example: 0-based 22 becomes 80-20+2+1 = 63, so entry 23 matches 63.
            if(cou[1-choice]>0){
                int j2=Integer.parseInt(pnode.substring(2,pnode.indexOf("-")))-1;
                int j3=Integer.parseInt(pnode.substring(pnode.indexOf("-")+1,pnode.length()-3))-1;
                // the same move seen from the other side's book
                String mirror=80-j2/10*10+j2%10+1+"-"+(80-j3/10*10+j3%10+1);
                int cn2=treep[1-choice].getNumberOfChildren();
                int k;
                for(k=0;k<cn2;k++){
                    Node<String> p=treep[1-choice].getChildAt(k);
                    String pnode2=p.getData();
                    // Child data is compared after dropping its 2-character prefix and 3-character
                    // suffix, the same layout the number parsing relies on.
                    if(mirror.equals(pnode2.substring(2,pnode2.length()-3))){
                        treep[1-choice]=treep[1-choice].getChildAt(k);
                        break;
                    }
                }
                if(k>=cn2)
                    aitn[1-choice]=0;
            }else
                aitn[1-choice]=0;
            int j2=Integer.parseInt(pnode.substring(2,pnode.indexOf("-")));
            int j3=Integer.parseInt(pnode.substring(pnode.indexOf("-")+1,pnode.length()-3));
            int from=j2-1;
            int to=j3-1;
            if(choice==1){
                from=80-from/10*10+from%10;
                to=80-to/10*10+to%10;
            }
            if(!exchf){
                from=89-from;
                to=89-to;
            }
            // After the flips, from and to are col*10+row, matching fmove's column-then-row
            // arguments.
            fmove(from/10,from%10,to/10,to%10);
            return;
        }

        int an=ai2(cflag, true);

        // A candidate landing on a king is played at once without javan.
        for(int k=0; k<an; k++){
            cmove[0]=am[k][0]%10;
            cmove[1]=am[k][0]/10;
            cmove[2]=am[k][1]%10;
            cmove[3]=am[k][1]/10;
            if(pan[cmove[2]][cmove[3]]%10==KING && pan[cmove[0]][cmove[1]]%10!=KING){
                fmove(cmove[1],cmove[0],cmove[3],cmove[2]);
                return;
            }
        }


        StringBuilder ns=new StringBuilder("position ");
        int nodes=(int)(10*Math.pow(2.2f, dffc));


        // A ponder search started without the current banned list is not confirmed.
        if(bann>0)
            ponderhf=false;

        // A running ponder search is either confirmed with ponderhit or stopped, with output
        // drained up to its final bestmove or nobestmove so that line is not read as the answer
        // below.
        if(ponderf>0){
            if(ponderhf)
                javan.Ndkrequest("ponderhit");
            else{
                javan.Ndkrequest("stop");
                String request;
                do{
                    request=javan.Ndkresult();
                }while(!(request.startsWith("bestmove ") || request.startsWith("nobestmove")));
            }
        }

        // Builds the position text as ten rows separated by '/', runs of empty squares as digits,
        // and pieces from krcnbapKRCNBAP at index side*7 + code - 1. Under exchf the board is read
        // back to front, so the text is always unrotated. Example: a side 1 PO (13) gives 7+3-1 =
        // 9, 'C'.
        for(int j3=0; j3<10; j3++){
            int k2=0;
            for(int i2=0; i2<9; i2++){
                int i3, j2;
                if(exchf){
                    i3=8-i2;
                    j2=9-j3;
                }else{
                    i3=i2;
                    j2=j3;
                }
                if(pan[j2][i3]<1){
                    k2++;
                }else{
                    if(k2>0){
                        ns.append( (char) ('0'+k2));
                    }
                    ns.append("krcnbapKRCNBAP".charAt( (pan[j2][i3])/10*7+(pan[j2][i3])%10-1));
                    k2=0;
                }
            }
            if(k2>0){
                ns.append( (char) ('0'+k2));
            }
            if(j3<9)
                ns.append('/');
        }
        ns.append(" ");
        ns.append(cflag>0 ? 'c' : 'h');
        // After a ponderhit, javan already has this position and search, so nothing is sent.
        if(ponderf<1 || !ponderhf){
            javan.Ndkinput(ns.toString());
            prein(an);
            javan.Ndkinput2("go nodes "+nodes);
        }
        ponderf=0;

        for (;;){
            String outs=javan.Ndkresult();
            if (outs.startsWith("bestmove ")) {
                int i2, i3, j2, j3;
                // In "bestmove xxxx", characters 9-12 hold the move: columns as letters from 'a'
                // and rows as digits, with '9' on row 0 of the unrotated board; exchf mirrors
                // both. Example unrotated: "bestmove a9b9" gives column 0, row 0 to column 1, row
                // 0.
                if (exchf) {
                    i2 = 'i' - outs.charAt(9);
                    j2 = outs.charAt(10) - '0';
                    i3 = 'i' - outs.charAt(11);
                    j3 = outs.charAt(12) - '0';
                } else {
                    i2 = outs.charAt(9) - 'a';
                    j2 = '9' - outs.charAt(10);
                    i3 = outs.charAt(11) - 'a';
                    j3 = '9' - outs.charAt(12);
                }

                // Packed col*10+row, the same as am.
                int movei = i2 * 10 + j2;
                int moveo = i3 * 10 + j3;
                int matchIndex;
                for (matchIndex = 0; matchIndex < an; matchIndex++) {
                    if (am[matchIndex][0] == movei && am[matchIndex][1] == moveo) {
                        break;
                    }
                }
                // A book move advances that book's cursor and turns the other book off. Any other
                // move sends each mode-1 cursor below its root back to its parent.
                if (matchIndex < an && js[matchIndex] >= 0) {
                    int player = js[matchIndex] / 10;
                    aitn[1 - player] = 0;
                    treep[player] = treep[player].getChildAt(js[matchIndex] % 10);
                } else {
                    for (int k = 0; k < 2; k++) {
                        if (aitn[k] == 1 && treep[k].getDepth() > 0) {
                            treep[k] = treep[k].getParent();
                        }
                    }
                }

                // Runs only when complay[1-cflag] is false and the reply names a prediction, held
                // at characters 21-24 after "bestmove xxxx ponder ".
                if(!complay[1-cflag] && outs.contains("ponder ")){
                    ns.append(" moves ");
                    ns.append(outs.substring(9,13)+" ");
                    ns.append(outs.substring(21, 25));
                    javan.Ndkinput(ns.toString());
                    int px, py, px2, py2;
                    if (exchf) {
                        px = 'i' - outs.charAt(21);
                        py = outs.charAt(22) - '0';
                        px2 = 'i' - outs.charAt(23);
                        py2 = outs.charAt(24) - '0';
                    } else {
                        px = outs.charAt(21) - 'a';
                        py = '9' - outs.charAt(22);
                        px2 = outs.charAt(23) - 'a';
                        py2 = '9' - outs.charAt(24);
                    }
                    // play both moves silently to prepare the ponder candidates, then undo them
                    nrmove=false;
                    mready(i2,j2);
                    mstone(i3,j3);
                    mready(px,py);
                    mstone(px2,py2);
                    nrmove=true;
                    gameV.aitreeUpdate(px2,py2);
                    // The candidates for the ponder search come from the position after both
                    // moves, without the book fallback.
                    prein(ai2(cflag, false));
                    back(1);
                    // jsf is cleared for the second undo, which reaches the ply whose book state
                    // aimove saved at its start, so that saved state does not overwrite the
                    // updates made since.
                    jsf=false;
                    back(1);
                    jsf=true;
                    javan.Ndkinput2("go ponder nodes "+nodes);
                    ponderf=1;
                    ponderm[0]=px*10+py;
                    ponderm[1]=px2*10+py2;
                }
                // Whether or not pondering started, the best move is played through fmove.
                fmove(movei / 10, movei % 10, moveo / 10, moveo % 10);
                break;
            } else if (outs.equals("nobestmove")){
                // nobestmove records a pass.
                mstone(-1,0);
                break;
            }
        }
    }

    /**
     * Selects the piece at column x, row y and records column x2, row y2 in shown with showf set;
     * the piece is not moved here. shown and showf are set even when mready finds no destination.
     */
    void fmove(int x,int y,int x2,int y2){
        mready(x,y);
        showt = -1;
        shown[1]=y2;
        shown[0]=x2;
        showf=true;
    }

    /**
     * Sends javan the banned moves as text and the candidates as integers. Text squares are the
     * letter 'a'+column and the digit '0'+(9-row), flipped under exchf, matching the bestmove
     * parsing; row 0, column 0 gives a9. Integers pack each square as col+3 + (row+3)*16, a
     * 16-wide grid with a 3-square border, two per move in am order; column 0, row 0 gives 3+48 =
     * 51.
     */
    void prein(int an){
        if(bann>0){
            StringBuilder bans=new StringBuilder("banmoves ");
            for(int k=0;k<bann;k++){
                if(k>0)
                    bans.append(",");
                int x=banm[k][0]/10;
                int y=9-banm[k][0]%10;
                int x2=banm[k][1]/10;
                int y2=9-banm[k][1]%10;
                if(exchf){
                    x=8-x;
                    y=9-y;
                    x2=8-x2;
                    y2=9-y2;
                }
                bans.append( (char)('a'+x));
                bans.append( (char)('0'+y));
                bans.append( (char)('a'+x2));
                bans.append( (char)('0'+y2));
            }
            javan.Ndkinput(bans.toString());
        }

        int[] packed=new int[400];
        for(int k=0;k<an;k++){
            int x=am[k][0]/10;
            int y=am[k][0]%10;
            int x2=am[k][1]/10;
            int y2=am[k][1]%10;
            if(exchf){
                x=8-x;
                y=9-y;
                x2=8-x2;
                y2=9-y2;
            }
            packed[k*2]=x+3+(y+3)*16;
            packed[k*2+1]=x2+3+(y2+3)*16;
        }
        javan.Ndkinputi(an,packed);
    }
}
